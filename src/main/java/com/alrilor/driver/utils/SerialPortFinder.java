/*
 * Lists serial device nodes by reading the kernel's tty driver table. Each line whose last field
 * is serial gives a node prefix, and every file in that prefix's directory whose path starts with
 * it is collected. A failure to read the table is logged and the paths found so far are returned.
 */
package com.alrilor.driver.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 查找串口设备节点：/proc/tty/drivers 中类型为 serial 的驱动，列出 /dev 下以其节点前缀开头的文件
 */
public class SerialPortFinder {
    private static final String TAG = "SerialPortFinder";

    /**
     * @return 串口设备路径，如 /dev/ttyS0；没有时为空数组
     */
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // 例：serial               /dev/ttyS       4 64-111 serial
                String[] fields = line.trim().split(" +");
                // Fields are counted from the end of the line; the example splits into 5 fields,
                // last one serial, so it passes.
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) {
                    continue;
                }
                // Fourth from the end is the node prefix: in the example, fields[1], /dev/ttyS.
                String prefix = fields[fields.length - 4];
                // /dev/ttyS has parent /dev, so the whole /dev directory is listed; listFiles
                // gives null for a missing or unreadable directory.
                File[] nodes = new File(prefix).getParentFile().listFiles();
                if (nodes == null) {
                    continue;
                }
                for (File node : nodes) {
                    // A plain prefix match: /dev/ttyS0 and /dev/ttyS12 both match /dev/ttyS.
                    if (node.getAbsolutePath().startsWith(prefix)) {
                        paths.add(node.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            // Paths gathered before the failure are still returned.
            Logger.e(TAG, "read /proc/tty/drivers failed: " + e);
        }
        return paths.toArray(new String[0]);
    }
}
