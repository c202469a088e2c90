/*
 * Runs one sync pass each time the thread starts, at most once every five seconds across all
 * instances through the static runTime stamp. Through the service's Retrofit client it fetches the
 * server time, passed on as message 3500, and the publish mission list for this device. It
 * compares each listed entry's md5 with local XML files, sends stop/remove codes to
 * SocketServerService.receiveMessage, and asks for the content of stale entries in one follow-up
 * call. That content is forwarded by type, decoded from Base64 and gzip for types 2 and 3. The
 * other branch parses local XML files into a fixed-size colon-separated status string and sends it
 * as one UDP datagram to the local host.
 */
package shine.shineplayer.server;

import android.util.Log;

import shine.shineplayer.meeting.MD5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.ResponseBody;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.http.MediaInterface;
import shine.shineplayer.http.TaskBean;
import shine.shineplayer.http.TaskListBean;
import shine.shineplayer.log.GLog;
import android.util.Base64;
import shine.shineplayer.xml.XmlFileUtils;

/**
 * 主动向ShowClient发送数据（心跳）
 */
public class UpToShowClientSyncInfoThread extends Thread {
	/**
	 * Both the datagram length and the exact length of the padded status string built by
	 * getSyncToShowClientInfo.
	 */
	private static final int BUFFER_SIZE = 32 * 1024;
	private SocketServerService socketServerService;

	public UpToShowClientSyncInfoThread(SocketServerService socketServerService) {
		this.socketServerService = socketServerService;
	}

	private byte[] buffer = new byte[BUFFER_SIZE];
	/**
	 * Static, so the throttle covers every instance of this thread, not only the current one.
	 */
	private static long runTime = 0;
	private boolean ShowClient = false;

	@Override
	public void run() {
		if ("mqtt".equals("mqtt".toString())) {
			GLog.info("====1========");
			// Example: last run at 10000 ms and now 14000 gives 10000 >= 9000, so it returns; at
			// 15001, 10000 >= 10001 is false and the pass runs.
			if (runTime >= System.currentTimeMillis() - 5000) {
				return;
			} else {
				runTime = System.currentTimeMillis();
			}
			GLog.info("====2========");
			// runTime is already updated, so with no Retrofit client this pass does nothing and
			// the next one still waits five seconds.
			if (socketServerService.retrofit != null) {
				GLog.info("====3========");
				MediaInterface mediaInterface = socketServerService.retrofit.create(MediaInterface.class);
				Call<ResponseBody> call = mediaInterface.getServerTime();
				call.enqueue(new Callback<ResponseBody>() {

					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						try {
							// Retrofit gives a null body for unsuccessful responses; the resulting
							// exception lands in the catch below and no 3500 message is sent.
							String servertTime = response.body().string();
							String content = "3500" + "|" + servertTime;
							socketServerService.receiveMessage("3500", "", content, "");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
					}
				});
				// The MAC with colons stripped and uppercased identifies the device, e.g.
				// "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
				Call<ResponseBody> call1 = mediaInterface
						.updatePublishMission(InfoUtil.macAddress.replace(":", "").toUpperCase(), false);
				call1.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						// Ids needing fresh content, gathered per group type; they drive the
						// getMissionContent request below.
						ArrayList<String> listTaskId = new ArrayList<String>();
						ArrayList<String> listTextTaskId = new ArrayList<String>();
						String printTaskId = "";
						try {
							String temp = response.body().string();
							GLog.info("temp:" + temp);
							// The response is a JSON array of groups; type 1 checks the XML and
							// active XML directories, type 2 the text directory, type 3 the single
							// manager info file.
							List<TaskListBean> taskListBeans = JSON.parseArray(temp, TaskListBean.class);
							for (TaskListBean taskBean : taskListBeans) {
								if (taskBean.type == 1) {
									for (TaskBean taskBean2 : taskBean.list) {
										File file = new File(InfoUtil.localXmlFileDir + taskBean2.id + ".xml");
										File file2 = new File(InfoUtil.localActiveXmlFileDir + taskBean2.id + ".xml");
										GLog.info("taskBean.md5:" + taskBean2.md5);
										GLog.info("MD5:" + MD5.getMd5ByFile(file));
										// No download when either local copy matches the md5 or
										// the status is not "1"; with status "0" and a local copy
										// present, 3002 is sent. Status "1" with no matching copy
										// queues the id.
										if ((file.exists() && taskBean2.md5.equals(MD5.getMd5ByFile(file)))
												|| (file2.exists() && taskBean2.md5.equals(MD5.getMd5ByFile(file2)))
												|| !"1".equals(taskBean2.status)) {
											if ((file.exists() || file2.exists()) && "0".equals(taskBean2.status)) {
												socketServerService.receiveMessage("3002", taskBean2.id, "", "");
											}

											continue;
										} else {
											listTaskId.add(taskBean2.id);
											continue;
										}
									}
									// 终端比Mqtt服务器多的节目id
									File xmlTempFileDir = new File(InfoUtil.localXmlTempFileDir);
									if (xmlTempFileDir.exists()) {
										String[] fileList = xmlTempFileDir.list();
										ArrayList<String> listRemoveFile = getRemoveTaskNames(taskBean, fileList);
										if (listRemoveFile.size() > 0) {
											for (String name : listRemoveFile) {
												GLog.info("name:" + name);
												// Splits on the first dot, so "12.xml" gives "12"
												// and "a.b.xml" gives "a".
												String stopTask = name.split("\\.")[0];
												GLog.info("stopTask:" + stopTask);
												socketServerService.receiveMessage("3003", stopTask, "", "");
											}
										}
									}
								} else if (taskBean.type == 2) {
									for (TaskBean taskBean2 : taskBean.list) {
										File file = new File(InfoUtil.localXmlTextDir + taskBean2.id + ".xml");
										// Same rule as type 1 but with one directory: status "1"
										// without a matching copy is queued, status "0" with a
										// file present sends 3102.
										if (!(file.exists() && taskBean2.md5.equals(MD5.getMd5ByFile(file)))
												&& "1".equals(taskBean2.status)) {
											listTextTaskId.add(taskBean2.id);
										} else if (file.exists() && "0".equals(taskBean2.status)) {
											socketServerService.receiveMessage("3102", taskBean2.id, "", "");
										}
									}

									// 终端比mqtt服务器多的节目id
									File file = new File(InfoUtil.localXmlTextDir);
									if (file.exists()) {
										String[] xmlFileList = file.list();
										ArrayList<String> listTextRemoveFile = getRemoveTaskNames(taskBean,
												xmlFileList);
										if (listTextRemoveFile.size() > 0) {
											for (String name : listTextRemoveFile) {
												String stopText = name.split("\\.")[0];
												GLog.info("stopText:" + stopText);
												// Extra text files the server no longer lists also
												// get 3102, the same code as disabled entries.
												socketServerService.receiveMessage("3102", stopText, "", "");
											}
										}
									}
								} else if (taskBean.type == 3) {
									for (TaskBean taskBean2 : taskBean.list) {
										// Every entry is compared against the same file, so the
										// last differing entry's id wins; a null md5 with the file
										// present needs no download.
										File file = new File(InfoUtil.localManagerInfoXmlFilePath);
										if (!file.exists() || (taskBean2.md5 != null
												&& !taskBean2.md5.equals(MD5.getMd5ByFile(file)))) {
											printTaskId = taskBean2.id;
										}
									}
								}
							}

							// The content request goes out only when at least one group has
							// something to fetch.
							if (listTaskId.size() > 0 || listTextTaskId.size() > 0 || !"".equals(printTaskId)) {
								// The request always carries three groups, types 1, 2 and 3, each
								// with an id-only list that may be empty.
								ArrayList<TaskListBean> lists = new ArrayList<TaskListBean>();
								TaskListBean taskListBean = new TaskListBean();
								taskListBean.type = 1;
								taskListBean.list = new ArrayList<TaskBean>();
								for (String id : listTaskId) {
									TaskBean TaskBean2 = new TaskBean();
									TaskBean2.id = id;
									taskListBean.list.add(TaskBean2);
								}
								lists.add(taskListBean);
								TaskListBean taskListLinshi = new TaskListBean();
								taskListLinshi.type = 2;
								taskListLinshi.list = new ArrayList<TaskBean>();
								for (String id : listTextTaskId) {
									TaskBean taskBeanLinshi = new TaskBean();
									taskBeanLinshi.id = id;
									taskListLinshi.list.add(taskBeanLinshi);
								}
								lists.add(taskListLinshi);
								TaskListBean taskListLinshiPrint = new TaskListBean();
								taskListLinshiPrint.type = 3;
								taskListLinshiPrint.list = new ArrayList<TaskBean>();
								if (!"".equals(printTaskId)) {
									TaskBean taskBeanLinshi = new TaskBean();
									taskBeanLinshi.id = printTaskId;
									taskListLinshiPrint.list.add(taskBeanLinshi);
								}
								lists.add(taskListLinshiPrint);
								String temp1 = JSON.toJSONString(lists,
										SerializerFeature.WriteNullListAsEmpty);
								GLog.info("lists:" + temp1);
								Call<ResponseBody> callContent = mediaInterface.getMissionContent(temp1);
								callContent.enqueue(new Callback<ResponseBody>() {
									@Override
									public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
										try {
											String temp = response.body().string();
											GLog.info("temp:" + temp);
											List<TaskListBean> taskListBeans = JSON.parseArray(temp, TaskListBean.class);
											for (TaskListBean taskBean : taskListBeans) {
												// Type 1 content is forwarded unchanged as 3001;
												// type 2 and 3 content is decoded by getXmlString
												// and sent as 3101 and 5049.
												if (taskBean.type == 1) {
													for (TaskBean taskBean2 : taskBean.list) {
														socketServerService.receiveMessage("3001", taskBean2.id,
																taskBean2.content, "");
													}
												} else if (taskBean.type == 2) {
													for (TaskBean taskBean2 : taskBean.list) {
														// A per-item try keeps one undecodable entry from
														// stopping the rest of the group.
														try {
															String xml = getXmlString(taskBean2.content);
															socketServerService.receiveMessage("3101", taskBean2.id, xml,
																	"");
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												} else if (taskBean.type == 3) {
													for (TaskBean taskBean2 : taskBean.list) {
														GLog.info("taskBean.content");
														// Empty or null type-3 content is skipped, so no
														// 5049 is sent for it.
														if (taskBean2.content == null || "".equals(taskBean2.content)) {
														} else {
															try {
																String xml = getXmlString(taskBean2.content);
																socketServerService.receiveMessage("5049", taskBean2.id,
																		xml, "");
															} catch (Exception e) {
																e.printStackTrace();
															}
														}

													}
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

									}

									@Override
									public void onFailure(Call<ResponseBody> call, Throwable t) {
										GLog.info("failed text getMissionContent:" + temp1);
									}
								});

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						GLog.info("http post updatePublishMission failed:" + t.getMessage());
					}
				});
			}
		} else {
			ArrayList<SyncInfoXml> list = getSyncInfoXml();
			String str = getSyncToShowClientInfo(list);
			socketMethod(str);
		}
	}

	/**
	 * Base64 flag 0 is DEFAULT; the decoded bytes go to the service's gunZip, whose string is
	 * returned.
	 */
	private String getXmlString(String temp) {
		String xml = "";
		byte[] b2 = Base64.decode(temp, 0);
		xml = socketServerService.gunZip(b2);
		return xml;
	}

	/**
	 * Returns listing names matching no "<id>.xml" of the group; e.g. ids {1, 2} and files {1.xml,
	 * 3.xml, 2.txt} give [3.xml, 2.txt].
	 */
	private ArrayList<String> getRemoveTaskNames(TaskListBean taskBean, String[] xmlFileList) {
		ArrayList<String> temp = new ArrayList<String>();
		for (String str : xmlFileList) {
			// True means still unmatched; a match clears it and ends the inner scan.
			boolean hasId = true;
			for (TaskBean taskBean2 : taskBean.list) {
				String string = taskBean2.id + ".xml";
				if (string.equals(str)) {
					hasId = false;
					break;
				}
			}
			if (hasId) {
				temp.add(str);
			}
		}
		return temp;
	}

	/**
	 * Sends one datagram to the local host on InfoUtil.socketSyncPORT.
	 */
	private void socketMethod(String str) {
		GLog.info("str:" + str);
		try {
			DatagramSocket sendSocket = null;
			DatagramPacket packet = new DatagramPacket(buffer, BUFFER_SIZE);
			// setData replaces the constructor's buffer with the string's default-charset bytes.
			packet.setData(str.getBytes());
			// The length is fixed at BUFFER_SIZE, so the data must be at least that long;
			// getSyncToShowClientInfo pads to exactly that many characters.
			packet.setLength(BUFFER_SIZE);
			packet.setPort(InfoUtil.socketSyncPORT);
			packet.setAddress(InetAddress.getLocalHost());
			sendSocket = new DatagramSocket();
			sendSocket.send(packet);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds "taskCount:otherCount:" then "playId:paramType:lastlogin:playState:" per entry; e.g.
	 * one task and one message start "1:1:".
	 */
	private String getSyncToShowClientInfo(ArrayList<SyncInfoXml> list) {
		StringBuffer stringBuffer = new StringBuffer();
		int syncCount = 0;
		int nosyncCount = 0;
		for (SyncInfoXml syncInfoXml : list) {
			if (syncInfoXml.type == SyncInfoXml.TYPE_TASK) {
				syncCount++;
			} else {
				nosyncCount++;
			}
		}
		stringBuffer.append(syncCount);
		stringBuffer.append(":");
		stringBuffer.append(nosyncCount);
		stringBuffer.append(":");
		for (SyncInfoXml syncInfoXml : list) {
			stringBuffer.append(syncInfoXml.playId);
			stringBuffer.append(":");
			stringBuffer.append(syncInfoXml.paramType);
			stringBuffer.append(":");
			stringBuffer.append(syncInfoXml.lastlogin);
			stringBuffer.append(":");
			stringBuffer.append(syncInfoXml.playState);
			stringBuffer.append(":");
		}
		Log.i("info", "同步给ShowClient的数据" + stringBuffer);
		// Appending BUFFER_SIZE zeros ensures the substring below cannot fail even for an empty
		// list; longer content is cut to BUFFER_SIZE characters.
		for (int i = 0; i < BUFFER_SIZE; i++) {
			stringBuffer.append("0");
		}
		String sync = stringBuffer.substring(0, BUFFER_SIZE);
		return sync;
	}

	/**
	 * One parser and handler serve every file; the handler's result is read right after each
	 * parse. If parser setup fails, xmlReader stays null, each parse throws inside the per-file
	 * catch and the list stays empty.
	 */
	private ArrayList<SyncInfoXml> getSyncInfoXml() {

		ArrayList<SyncInfoXml> list = new ArrayList<SyncInfoXml>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = null;
		XMLReader xmlReader = null;
		UpToShowClientParseHandler upToShowClientParseHandler = new UpToShowClientParseHandler();
		try {
			parser = factory.newSAXParser();
			xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(upToShowClientParseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The temp directory is scanned first, so its entries precede text-directory entries in
		// the list.
		File xmlFileTmpDir = new File(InfoUtil.localXmlTempFileDir);
		File xmlFileDir = new File(InfoUtil.localXmlTextDir);
		addTaskAndTextInfoSyncToLists(xmlFileTmpDir, list, xmlReader, upToShowClientParseHandler);
		addTaskAndTextInfoSyncToLists(xmlFileDir, list, xmlReader, upToShowClientParseHandler);
		return list;
	}

	/**
	 * Empty files and non-files are skipped; a parse or naming failure skips only that file.
	 */
	private void addTaskAndTextInfoSyncToLists(File xmlFileTmpDir, ArrayList<SyncInfoXml> list, XMLReader xmlReader,
			UpToShowClientParseHandler upToShowClientParseHandler) {
		if (xmlFileTmpDir.exists()) {
			XmlFileUtils xmlFileUtils = new XmlFileUtils();
			File[] xmlTmpFiles = xmlFileTmpDir.listFiles();
			if (xmlTmpFiles != null && xmlTmpFiles.length > 0) {
				for (File file : xmlTmpFiles) {
					if (file.exists()) {
						if (file.length() == 0) {
							continue;
						}
						if (file.isFile()) {
							FileInputStream fileInputStream = null;
							try {
								fileInputStream = new FileInputStream(file);
								xmlReader.parse(new InputSource(fileInputStream));
								SyncInfoXml syncInfoXml = upToShowClientParseHandler.getSyncInfoXml();
								String fileName = file.getName();
								// A name without ".xml" gives indexOf -1, substring throws and the
								// file is skipped by the catch.
								String taskID = fileName.substring(0, fileName.indexOf(".xml"));
								// A task plays ("1") only if its published file exists; messages
								// are always "1"; other types keep the parsed playState.
								if (syncInfoXml.type == SyncInfoXml.TYPE_TASK) {
									File xmlActiveFile = xmlFileUtils.getLocalPublishPath(taskID);
									if (xmlActiveFile.exists()) {
										syncInfoXml.playState = "1";
									} else {
										syncInfoXml.playState = "0";
									}
								} else if (syncInfoXml.type == SyncInfoXml.TYPE_MESSAGE) {
									syncInfoXml.playState = "1";
								}
								list.add(syncInfoXml);
							} catch (Exception e) {
								GLog.debug("path:" + file.getPath());
								e.printStackTrace();
							} finally {
								try {
									// If opening the stream failed it is still null; the resulting
									// exception is caught here.
									fileInputStream.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

}
