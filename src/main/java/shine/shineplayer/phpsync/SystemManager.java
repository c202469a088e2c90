/*
 * Runs one command by writing it to the standard input of a new su process and treats exit status
 * 0 as success; any exception in the try is logged and becomes false.
 */
package shine.shineplayer.phpsync;

import java.io.DataOutputStream;

import shine.shineplayer.log.GLog;

/**
 * 在设备的root shell（/system/bin/su）里执行命令；没有该shell时命令不执行，只记录失败
 */
public class SystemManager {

	public boolean RootCommand(String command) {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("/system/bin/su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			// Sending exit ends the shell after the command, so waitFor returns instead of waiting
			// on an open shell.
			os.writeBytes("exit\n");
			os.flush();
			return process.waitFor() == 0;
		} catch (Exception e) {
			GLog.info("RootCommand failed: " + command + " " + e);
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
