/*
 * Keeps a local high-score table of five entries in the RMS store "score", fetches an online
 * ranking over SMS and HTTP, and draws both on one full-screen canvas. beginUpload or beginView
 * resets the fields and starts a thread on run(), which repaints every 100 ms. On each tick run()
 * reads the last key latched by keyPressed and advances the integer state machine: 0 local table,
 * 1 name entry, 2/3 network upload or query, 4 online results, 8 notice. paint draws the screen
 * for whichever state is current. A second store, "lxx", holds the static registered flag through
 * loadFlag and saveFlag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ScoreCanvas extends Canvas implements Runnable,
		CommandListener {

	/**
	 * Inserted as its own underscore-separated field in the SMS body built in run.
	 */
	private String gameTag = "L6";

	private static Font font = Font.getDefaultFont();

	/**
	 * Each table row holds a name line and a score line plus 6 px of padding, and rowsPerPage is
	 * derived from this height.
	 */
	private int rowHeight = (font.getHeight() * 2 + 6);

	/**
	 * True once parseRanking has filled displayLines with online rows; while false, state 4 paints
	 * displayLines as plain message lines.
	 */
	private boolean onlineLoaded = false;

	private Display display;

	private Displayable previousDisplayable;

	private TextField nameField;

	private TextField dataField;

	/**
	 * Selects the branch in commandAction; showNameInput sets it to 1.
	 */
	private int commandMode;

	private String downloadPath = "/scorewithprize/download.aspx";

	private long memberCode;

	private int gameId;

	private int score;

	private String playerName;

	/**
	 * Written as raw bytes to record 2 and appended as the last field of the SMS body.
	 */
	private String passCode = "123456";

	private String smsBody = "";

	private String postData;

	private String smsNumber;

	private boolean running = true;

	private int screenWidth;

	private int screenHeight;

	/**
	 * 1-based slot the new score takes in the local table; scores.length + 1 means the score did
	 * not place.
	 */
	private int rankIndex;

	private int xOffset = 0;

	/**
	 * Rows painted in the local table: 5 normally, or 6 while the extra "this round" row added by
	 * insertName/insertScore is present. trimRecords brings it back to 5.
	 */
	private int recordCount = 5;

	/**
	 * Sizes displayLines in parseRanking as maxRows * 4 = 20 slots.
	 */
	private int maxRows = 5;

	/**
	 * Index of the last online row. Paint draws rows 0..netRowCount, and the same value bounds
	 * paging in state 4.
	 */
	private int netRowCount = 5;

	private String[] names = new String[recordCount];

	private String[] scores = new String[recordCount];

	private Command okCommand = new Command("确定", Command.BACK, 1);

	private Command cancelCommand = new Command("取消", Command.BACK, 1);

	private Form nameForm;

	/**
	 * In state 4 this holds either short message lines or triples of rank, name and score, one
	 * triple per row.
	 */
	private String[] displayLines;

	/**
	 * Set by beginUpload and cleared by beginView; chooses state 2 over 3 or 8 when the local
	 * table is confirmed.
	 */
	private boolean uploading = false;

	/**
	 * httpConn, outStream and inStream are shared by postRequest and httpPost; closeConnection
	 * closes them and sets them back to null.
	 */
	private HttpConnection httpConn = null;

	private OutputStream outStream = null;

	private InputStream inStream = null;

	/**
	 * Rewritten by postRequest when a redirect is followed.
	 */
	private String host = "www.scoreserver.example:80";

	/**
	 * Redirect target path stored by postRequest and used by httpPost on the next request.
	 */
	private String path = null;
	
	private int buttonHeight = font.getHeight() + 4; 
	
	private int buttonWidth= font.stringWidth("返回") + 2;
	
	/**
	 * lastAction and lastKeyCode are written by keyPressed on the UI thread and cleared by run
	 * after each tick.
	 */
	private int lastAction;
	
	private int lastKeyCode;
	
	/**
	 * Set in the constructor to (screenHeight - 60) / rowHeight. For example, with a 12 px font
	 * rowHeight is 30, giving 89 / 30 = 2 rows per page.
	 */
	private int rowsPerPage = 0;
	
	/**
	 * Gates the HTTP post in states 2/3. It becomes true after a successful SMS, or at once in
	 * query mode, and is reset after a ranking is parsed.
	 */
	private boolean sent = false;
	
	/**
	 * When true, confirming the local table in view mode leads to the notice in state 8 instead of
	 * an online query.
	 */
	private boolean noUpload = false;
	
	/**
	 * Current page of the visible table. run resets it to 0 on the tick after any state change.
	 */
	private int page = 0;
	
	/**
	 * Incremented every tick; animTick % 3 moves the paging arrows by 0–2 px.
	 */
	private int animTick = 0; 
	
	/**
	 * Drives both run and paint. The values are 0, 1, 2, 3, 4 and 8.
	 */
	public int state = 0;
	
	
	/**
	 * When true, requests go to a fixed IP, and an X-Online-Host header names the real host.
	 */
	private boolean useTestServer = true;

	/**
	 * True when the new score beats an entry, so confirming name entry shifts the table instead of
	 * adding an extra row.
	 */
	private boolean rankInsert = false;

	
	private String freeSmsInfoPath="/scorewithprize/FreeSMSInfo.txt";
	
	private String paySmsInfoPath="/scorewithprize/PaySMSInfo.txt";
	
	private String serviceCode;
	
	/**
	 * Chooses which SMS info file httpGet fetches before the SMS is sent.
	 */
	private boolean useFreeSms = true;
	
	/**
	 * Static, so every instance sees it. loadFlag reads it from and saveFlag writes it to store
	 * "lxx". Painting an online table sets it.
	 */
	public static boolean registered = false;
	
	/**
	 * The screen size is fixed at 128×149 and not queried from the canvas. loadFlag runs first so
	 * the else branch below can copy registered into noUpload. Every exception during loading is
	 * swallowed, so a failure part-way leaves later fields at their defaults.
	 */
	public ScoreCanvas(Display d, Displayable ds) {
		display = d;
		previousDisplayable = ds;
		screenWidth = 128;
		screenHeight = 149;

		rowsPerPage = (screenHeight - 60) / rowHeight;
		loadFlag();

		try {
			this.setFullScreenMode(true);
			
			// A new store numbers records from 1 in addRecord order. The first-run branch
			// therefore creates IDs 1 to 5: player name (writeUTF), pass code bytes, a blob with
			// five names then five scores (writeUTF each), member code as decimal text, and a
			// table of lengths. The else branch and run rely on these IDs.
			RecordStore rs = RecordStore.openRecordStore("score", true);
			int nRecs = rs.getNumRecords();
			if (nRecs <= 0) {
				// No upload has happened on a first run, so viewing leads to the "not uploaded"
				// notice.
				noUpload = true;
				playerName = "";
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				try {
					dos.writeUTF(playerName);
					dos.close();
					bos.close();
					byte[] b = bos.toByteArray();
					rs.addRecord(b, 0, b.length);
				} catch (IOException ioe) {
				}
				byte[] b = passCode.getBytes();
				rs.addRecord(b, 0, b.length);

				for (int i = 0; i < names.length; i++) {
					names[i] = "无数据";
				}

				for (int i = 0; i < scores.length; i++) {
					scores[i] = "0";
				}
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				try {
					for (int i = 0; i < names.length; i++) {
						dos.writeUTF(names[i]);
					}
					for (int i = 0; i < names.length; i++) {
						dos.writeUTF(scores[i]);
					}
					dos.close();
					bos.close();
					b = bos.toByteArray();
					try {
						rs.addRecord(b, 0, b.length);
					} catch (RecordStoreNotOpenException rsre) {
					} catch (RecordStoreException rse) {
					}
				} catch (IOException ioe) {
				}

				memberCode = GameCanvas.currentTimeOrZero();				
				b = String.valueOf(memberCode).getBytes();
				rs.addRecord(b, 0, b.length);

				// lengths: name, pass code, each name/score pair, member code last
				byte[] data = new byte[names.length * 2 + 3];
				data[0] = (byte) playerName.length();
				data[1] = (byte) passCode.length();
				// The last byte holds the digit count of memberCode. On later runs it is read back
				// to cut record 4; for example, a 13-digit code stores 13.
				data[data.length - 1] = (byte) String.valueOf(memberCode)
						.length();

				for (int i = 0; i < names.length; i++) {

					data[2 + i * 2] = (byte) names[i].length();
					data[2 + i * 2 + 1] = (byte) scores[i].length();
				}

				rs.addRecord(data, 0, data.length);
			} else {

				// On later runs noUpload simply mirrors the registered flag loaded from store
				// "lxx".
				if(registered){
					noUpload = false;
				}else{
					noUpload = true;
				}
				byte[] lenData;
				// Only the last byte of the length table is used here: it is the memberCode digit
				// count.
				lenData = rs.getRecord(5);
				int nameIndex = 0;
				int codeIndex = 0;

				int codeLengthByte = lenData[lenData.length - 1];
				System.out.println((int) codeLengthByte);

				try {
					lenData = rs.getRecord(1);
					ByteArrayInputStream bis = new ByteArrayInputStream(lenData);
					DataInputStream dis = new DataInputStream(bis);
					playerName = dis.readUTF();
					bis.close();
					dis.close();
				} catch (InvalidRecordIDException irie) {
				} catch (RecordStoreNotOpenException rsno) {
				} catch (RecordStoreException rse) {
				}
				byte[] codeData = rs.getRecord(2);
				codeData = rs.getRecord(4);
				String memberCodeStr = new String(codeData);
				// Record 4 is cut to the stored digit count before parsing. If that count exceeds
				// the record length, substring throws and the outer catch ends loading before
				// record 3 is read.
				memberCodeStr = memberCodeStr.substring(0, codeLengthByte);
				memberCode = Long.parseLong(memberCodeStr);

				try {
					byte[] b;
					b = rs.getRecord(3);
					ByteArrayInputStream bis = new ByteArrayInputStream(b);
					DataInputStream dis = new DataInputStream(bis);

					for (int i = 0; i < names.length; i++) {
						names[i] = "";
						names[i] = dis.readUTF();
					}
					for (int i = 0; i < scores.length; i++) {
						scores[i] = "";
						scores[i] = dis.readUTF();
						// Scores are trimmed because beginUpload feeds them to Integer.parseInt.
						scores[i] = scores[i].trim();
					}
					bis.close();
					dis.close();
				} catch (InvalidRecordIDException irie) {
				} catch (RecordStoreNotOpenException rsno) {
				} catch (RecordStoreException rse) {
				}

			}
			rs.closeRecordStore();
		} catch (Exception re) {
		}
	}

	/**
	 * Starts an upload session. It trims any extra row, starts the worker thread, finds where the
	 * score ranks, and enters name entry (state 1) with the canvas shown.
	 */
	public final void beginUpload(int gameId, int score) {
		if(GameCanvas.checkStringIntegrity19Alt()){
			return;
		}
		page = 0;
		animTick = 0;
		state = 0;
		trimRecords();
		

		this.gameId = gameId;
		this.score = score;
		running = true;
		new Thread(this).start();
		
		// Scanning from the bottom keeps the smallest slot whose score is strictly beaten. With
		// scores 500,400,300,200,100 and a score of 350, rankIndex goes 5, 4, 3, stops changing at
		// 400, and ends at 3. A tie does not beat an entry.
		rankIndex = scores.length + 1;
		for (int i = scores.length; i > 0; i--) {
			if (score > Integer.parseInt(scores[i - 1].trim())) {
				rankIndex = i;
			}
		}
		state = 1;
		page = 0;
		uploading = true;
		rankInsert = (rankIndex != scores.length + 1);
		display.setCurrent(this);
	}

	/**
	 * View-only entry: with uploading false, confirming the local table moves to state 3 or state
	 * 8 instead of uploading.
	 */
	public final void beginView(int gameId) {
		

		this.gameId = gameId;
		score = 0;
		
	
		page = 0;
		animTick = 0;
		state = 0;
		
		uploading = false;
		trimRecords();
		running = true;
		new Thread(this).start();
		display.setCurrent(this);
	}

	/**
	 * Worker loop: it repaints and waits for the paint, then acts on the latched key for the
	 * current state, clears the keys and sleeps. It stops once running is false.
	 */
	public final void run() {
		int previousState = 0;
		while (running) {
			animTick++;
			// previousState is updated after the repaint, so a state change made during one tick
			// resets page at the start of the next tick.
			if (previousState != state) {
				page = 0;
			}
			repaint();
			serviceRepaints();
			previousState = state;
			switch (state) {
			case 0:
				if(  (lastAction == 1 || lastAction == Canvas.UP) && page>0){
					page --;
				}
				// The last page index is (recordCount - 1) / rowsPerPage. With 5 rows and 2 rows
				// per page that is 2, and page 2 shows only index 4.
				if(  (lastAction == Canvas.DOWN) &&  page < (recordCount - 1)/rowsPerPage){
					page ++;
				}
				// Key code -21 leaves the screen; trimRecords runs first so the table is back to
				// five rows.
				if(lastKeyCode == -21){
					trimRecords(); 
					exitGame();
				}
				// Confirming sends an upload to state 2. A view goes to state 3 when an upload has
				// been recorded, or to the notice in state 8 otherwise.
				if(    (lastAction == Canvas.FIRE || lastAction == 20  || lastKeyCode == -22)){
					if(uploading){
						state = 2;
					}else{
						if(!noUpload){
							state = 3;
						}else{
							state = 8;
						}
					}
				}
				break;
			case 1:
				if(lastKeyCode == -21){
					trimRecords(); 
					exitGame();
				}
				if(  lastKeyCode == -22){
					// A blank name opens the name form instead of recording the score.
					if( playerName == " " || playerName.length() == 0){
						showNameInput();
					}else{
						
						
						if (rankInsert) {
							// Entries shift down from the end, so the last one drops off and the
							// 1-based rankIndex maps to slot rankIndex - 1. For rankIndex 3:
							// names[4]=names[3], names[3]=names[2], then names[2] gets the player.
							for (int i = names.length - 1; i >= rankIndex; i--) {
								names[i] = names[i - 1];
								scores[i] = scores[i - 1];
							}
							names[rankIndex - 1] = playerName;
							scores[rankIndex - 1] = String.valueOf(score);
							
							
							// Records 1, 2, 3 and 5 are rewritten in place in the layout built by
							// the constructor; record 4, the member code, is left unchanged.
							try {
								RecordStore rs = RecordStore.openRecordStore("score", true);
								int nRecs = rs.getNumRecords();
								
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(bos);
								try {
									dos.writeUTF(playerName);
									dos.close();
									bos.close();
									byte[] b = bos.toByteArray();
									rs.setRecord(1, b, 0, b.length);
								} catch (IOException ioe) {
								}
								byte[] b = passCode.getBytes();
								rs.setRecord(2, b, 0, b.length);

								bos = new ByteArrayOutputStream();
								dos = new DataOutputStream(bos);
								try {
									for (int i = 0; i < names.length; i++) {
										dos.writeUTF(names[i]);
									}
									for (int i = 0; i < names.length; i++) {
										dos.writeUTF(scores[i]);
									}
									dos.close();
									bos.close();
									b = bos.toByteArray();
									try {
										rs.setRecord(3, b, 0, b.length);
									} catch (RecordStoreNotOpenException rsre) {

									} catch (RecordStoreException rse) {

									}
								} catch (IOException ioe) {
								}

								// lengths: name, pass code, each name/score pair, member code last
								byte[] data = new byte[names.length * 2 + 3];
								data[0] = (byte) playerName.length();
								data[1] = (byte) passCode.length();
								data[data.length - 1] = (byte) String.valueOf(memberCode)
										.length();

								for (int i = 0; i < names.length; i++) {

									data[2 + i * 2] = (byte) names[i].length();
									data[2 + i * 2 + 1] = (byte) scores[i].length();
								}

								rs.setRecord(5, data, 0, data.length);
								rs.closeRecordStore();

							} catch (Exception e) {
							}
							
						} else {
							// A score that did not place is shown as a sixth row with no rank
							// number. trimRecords removes it again on the next session or exit.
							recordCount++;
							insertName("你本次积分");
							insertScore(String.valueOf(score));
							
						}
						
						// Back to the local table, where confirming with uploading still true
						// leads to state 2.
						state = 0;
					}
				}
				
				// The fire action in name entry opens the form so the stored name can be edited.
				if((lastAction == Canvas.FIRE || lastAction == 20 )){
					showNameInput();
				}
				
				break;
			case 8:
				if(   (lastAction == Canvas.FIRE || lastAction == 20  || lastKeyCode == -22)){
                 state = 0;
				}
				break;
			// Network states. State 2 fetches the SMS service info, sends the score by SMS, then
			// posts over HTTP. State 3 skips straight to the post.
			case 2:
			case 3:
				String infoString = "";
				boolean failed = false;
				if (state == 2) {
					if(!sent) {
						try{
							if(useFreeSms)
								infoString = httpGet(freeSmsInfoPath);
							else
								infoString = httpGet(paySmsInfoPath);
						}catch(Exception e){
							failed = true;
						}
						// The info text must contain '|', because parseSmsInfo splits on it.
						if (infoString.indexOf('|') < 0) {
							failed = true;
						}
						if (failed == true) {
							
							displayLines = new String[3];
							displayLines[0] = "网络连接失败";
							displayLines[1] = "请检查手机设";
							displayLines[2] = "置，然后再试！";
							onlineLoaded = false;
							state = 4;
						}else{
							parseSmsInfo(infoString);
						}
					}
				}
				if (state == 2 && !sent) {
					// The name is percent-encoded by encodeName, so non-ASCII characters reach the
					// SMS body as %XX triples.
					smsBody = serviceCode + " 0*SCO" + "_" + memberCode + "_" + gameId + "_" + gameTag + "_" + score + "_" + encodeName(playerName) + "_" + passCode;
					sent = sendSms();
				}
				// A query needs no SMS, so it counts as sent at once.
				if (state == 3) {
					sent = true;
				}
				
				if (sent) {
					if (state == 2) {
						// After a successful upload, later views go to the online query instead of
						// the notice.
						noUpload = false;
					}
					try {
						postData = "mc=" + memberCode + "&score=" + score + "&gameid=" + gameId;
						
						infoString = httpPost(downloadPath, postData);
					} catch (Exception e) {
						failed = true;
					}

					if (failed == true) {
						
						displayLines = new String[3];
						displayLines[0] = "网络连接失败";
						displayLines[1] = "请检查手机设";
						displayLines[2] = "置，然后再试！";
						onlineLoaded = false;
						state = 4;
						// sent stays true on this path, so a later upload attempt skips the info
						// fetch and SMS and goes straight to the post.
						break;
					}

					// parseRanking reads state to choose which summary row to append, so it must
					// run before state becomes 4.
					parseRanking(infoString);

					uploading = false;
					onlineLoaded = true;
					sent = false;
					state = 4;

				} else {
					// A failed SMS with no network error returns quietly to the local table. After
					// a failed info fetch, state is already 4 and shows the error lines.
					if(!failed){
						state = 0;
					}
				}
				
				break;
			case 4:

				// In the online view, key code -21 goes back to the local table instead of leaving
				// the screen.
				if(lastKeyCode == -21){
					state = 0; 
					trimRecords();
				}
				
				if(  (lastAction == 1 || lastAction == Canvas.UP ) && page>0){
					page --;
				}
				if(  (lastAction == Canvas.DOWN ||lastAction == Canvas.DOWN ) &&  page < netRowCount/rowsPerPage){
					page ++;
				}
				break;

			default:
				break;
			}
			// Keys are cleared after every tick, so each press is acted on once.
			lastAction = 0;
			lastKeyCode = 0;

			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		running = false;
	}

	/**
	 * Draws the screen for the current state, then draws a double border. The background is filled
	 * 20 px past screenHeight.
	 */
	public final void paint(Graphics g) {
		g.setColor(8623811);
		g.fillRect(0, 0, screenWidth, screenHeight + 20);

		g.setColor(0x000000);
		switch (state) {

		case 0:
			g.setColor(0xcbd8f2);
			g.drawString("本地积分榜", screenWidth / 2, 4, Graphics.TOP
					| Graphics.HCENTER);

			// Draws only the rows of the current page. A row's y is 32 + (its position on the
			// page) * rowHeight; with rowHeight 30, the second row on a page starts at 62.
			for (int i = page*rowsPerPage; i < recordCount &&i<page*rowsPerPage+rowsPerPage ; i++) {

				// 绘制名次背景
				g.setColor(0xcbd8f2);
				g.fillRect(5, 32 + (i-page*rowsPerPage) * rowHeight, screenWidth - 10,
						rowHeight - 4);
				g.setColor(0x122c71);
				g.drawRect(5, 32 + (i-page*rowsPerPage) * rowHeight, screenWidth - 10,
						rowHeight - 4);

				// 绘制名次标记
				g.setColor(0x000000);
				// Index 5 is the extra "this round" row and gets no rank number.
				if (i != 5) {
					g.drawString(String.valueOf(i + 1),
							8, 39 + (i-page*rowsPerPage) * rowHeight,
							Graphics.TOP | Graphics.LEFT);
				}

				// 绘制名字
				g.setColor(0x000000);
				g.drawString(names[i], screenWidth / 2 + 2, 34 + (i-page*rowsPerPage)
						* rowHeight, Graphics.TOP | Graphics.HCENTER);

				// 绘制分数
				g.drawString(scores[i], screenWidth / 2 + 2, 34
						+ font.getHeight() + (i-page*rowsPerPage) * rowHeight,
						Graphics.TOP | Graphics.HCENTER);
			}
			
			if(page>0){
				drawArrow(screenWidth/2, 23+animTick%3, g, true);
			}
			// A down arrow appears while pages remain, using the same bound as the paging in run.
			if(page < (recordCount - 1)/rowsPerPage){
				drawArrow(screenWidth/2, 36+rowsPerPage*rowHeight - animTick%3, g, false);
			}

			// The right-hand button label follows the session type: upload or view.
			if(uploading){
				
				drawButton(screenWidth - buttonWidth/2-3, screenHeight - buttonHeight - 2, "上传", g);
				
			}else{
				drawButton(screenWidth - buttonWidth/2-3, screenHeight - buttonHeight - 2, "查看", g);
			}
			drawButton(buttonWidth/2 + 3, screenHeight - buttonHeight - 2, "返回", g);
			break;
		case 1:
			g.drawString("高分！", 20, 10, Graphics.TOP | Graphics.LEFT);
			g.drawString("请输入姓名:", 20, 30, Graphics.TOP | Graphics.LEFT);
			drawButton(buttonWidth/2+3, screenHeight - buttonHeight - 2, "取消", g);
			drawButton(screenWidth - buttonWidth/2-3, screenHeight - buttonHeight - 2, "确定", g);
			g.setColor(0xf8f8f8);
			g.fillRect(5, 20 + 2*(font.getHeight()+2), screenWidth - 10,font.getHeight()+2);
			g.setColor(0x000000);
			g.drawString(playerName, screenWidth / 2, 20 + 2*(font.getHeight()+2), Graphics.TOP | Graphics.HCENTER);
			break;

		
		case 2:
		case 3:

			g.setColor(0x000000);
			String[] msgs = { "正在上传成绩", "正在查询高分" };
			// msgs[state - 2] maps state 2 to the upload message and state 3 to the query message.
			g.drawString(msgs[state - 2], screenWidth / 2, screenHeight / 2 - 30,Graphics.TOP | Graphics.HCENTER );
			g.drawString("请稍候......", screenWidth / 2, screenHeight / 2,Graphics.TOP | Graphics.HCENTER );
			break;

		case 4:
			
			// Without an online table, displayLines holds the short error or message lines.
			if (!onlineLoaded) {
				for (int i = 0; i < displayLines.length; i++) {
					g
							.drawString(displayLines[i], screenWidth / 2
									+ xOffset, screenHeight / 2 - 50 + i * 20,
									Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				g.setColor(0xcbd8f2);
				g.drawString("网络积分榜", screenWidth / 2, 4, Graphics.TOP
						| Graphics.HCENTER);
				
				
				
				// Each repaint of an online table marks the player as registered and writes the
				// flag through saveFlag.
				registered = true;
				saveFlag();
				
				// The bound netRowCount + 1 includes the summary row parseRanking wrote at index
				// netRowCount. Row i reads displayLines[i*3] to [i*3+2].
				for (int i = page*rowsPerPage; i < netRowCount +1 &&i<page*rowsPerPage+rowsPerPage; i++) {

					// 绘制名次背景
					g.setColor(0xcbd8f2);
					g.fillRect(5, 32 + (i-page*rowsPerPage) * rowHeight, screenWidth - 10,
							rowHeight - 4);
					g.setColor(0x122c71);
					g.drawRect(5, 32 + (i-page*rowsPerPage) * rowHeight, screenWidth - 10,
							rowHeight - 4);

					g.setColor(0x000000);
					// 绘制名次标
					g.drawString(displayLines[i*3+0],
							8 + xOffset, 39+ (i-page*rowsPerPage) * rowHeight,
							Graphics.TOP | Graphics.LEFT);
					// 绘制名字
					g.setColor(0x000000);
					g.drawString(displayLines[i*3+1], screenWidth / 2 + 2
							+ xOffset, 34 + (i-page*rowsPerPage) * rowHeight,
							Graphics.TOP | Graphics.HCENTER);

					// 绘制分数
					g.drawString(displayLines[i*3+2], screenWidth / 2 + 2 + xOffset,
							34 + font.getHeight() + (i-page*rowsPerPage) * rowHeight,
							Graphics.TOP | Graphics.HCENTER);
				}
				if(page>0){
					drawArrow(screenWidth/2, 23+animTick%3, g, true);
				}
				if(page < netRowCount/rowsPerPage){
					drawArrow(screenWidth/2, 36+rowsPerPage*rowHeight - animTick%3, g, false);
				}
				
			}
			drawButton(buttonWidth/2 + 3, screenHeight - buttonHeight - 2, "返回", g);
			break;
		case 8:
			g.setColor(0x000000);
			g.drawString("你没有上传",screenWidth / 2,screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
			g.drawString("过记录",screenWidth / 2,screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			drawButton(screenWidth - buttonWidth/2-3, screenHeight - buttonHeight - 2, "确定", g);
			break;
		}

		g.setColor(0x122c71);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);

		g.setClip(0, 0, 176, 208);
		g.setColor(0xff0000);

	}

	/**
	 * Only latches the key; run acts on it on its next tick.
	 */
	public final void keyPressed(int keyCode) {
		lastAction = getGameAction(keyCode);
		lastKeyCode = keyCode;
	}

	
	/**
	 * Replaces names with a new array one longer, with name in the last slot. insertScore does the
	 * same for scores.
	 */
	private void insertName(String name) {

		int length = names.length + 1;
		String str1[] = new String[length];
		String str2[] = { name };
		System.arraycopy(names, 0, str1, 0, length - 1);
		System.arraycopy(str2, 0, str1, length - 1, 1);
		names = new String[length];
		System.arraycopy(str1, 0, names, 0, length);
	}

	private void insertScore(String score) {

		int length = scores.length + 1;
		String str1[] = new String[length];
		String str2[] = { score };
		System.arraycopy(scores, 0, str1, 0, length - 1);
		System.arraycopy(str2, 0, str1, length - 1, 1);
		scores = new String[length];
		System.arraycopy(str1, 0, scores, 0, length);
	}

	/**
	 * Replaces names with a copy one shorter. This needs at least one entry; removeLastScore
	 * mirrors it.
	 */
	private void removeLastName() {
		int length = names.length - 1;
		String str1[] = new String[length];
		System.arraycopy(names, 0, str1, 0, length);
		names = new String[length];
		System.arraycopy(str1, 0, names, 0, length);
	}

	private void removeLastScore() {
		int length = scores.length - 1;
		String str1[] = new String[length];
		System.arraycopy(scores, 0, str1, 0, length);
		scores = new String[length];
		System.arraycopy(str1, 0, scores, 0, length);
	}

	/**
	 * Removes the extra sixth row if present. A table of five rows is never shortened.
	 */
	private void trimRecords() {
		if (recordCount > 5) {
			recordCount--;
			removeLastName();
			removeLastScore();
		}
	}

	/**
	 * Closes the shared streams and connection and clears the fields, so the next postRequest
	 * starts fresh. Exceptions propagate to callers, and both callers ignore them.
	 */
	private void closeConnection() throws Exception {
		if (inStream != null) {
			inStream.close();
			inStream = null;
		}
		if (outStream != null) {
			outStream.close();
			outStream = null;
		}
		if (httpConn != null) {
			httpConn.close();
			httpConn = null;
		}
		if (httpConn != null) {
			httpConn.close();
			httpConn = null;
		}
	}

	/**
	 * Repeats postRequest until no redirect is reported, then reads the last response into a
	 * 1000-byte buffer and decodes it as UTF-8. A body over 1000 bytes overruns the buffer and the
	 * error reaches run, which treats it as a network failure.
	 */
	private String httpPost(String path, String postData) throws IOException {
		
		try {
			closeConnection();
		} catch (Exception e) {
		}

		try {
			
			boolean redirectFlag = true;
			do {
				try {
					redirectFlag = postRequest(path, postData);
					// On a redirect, the next request uses the path parsed from the Location
					// header.
					if (redirectFlag)
						path = this.path;
				} catch (Exception e) {
					redirectFlag = false;
				}
			} while (redirectFlag);

			if (state != 100) {
				byte[] buf = new byte[1000];
				byte[] data;
				int cnt = 0;
				int i = 0;

				while ((cnt = inStream.read()) != -1) {
					buf[i] = (byte) cnt;
					i++;
				}
				
				data = new byte[i];
				for (int ii = 0; ii < data.length; ii++) {
					data[ii] = buf[ii];
				}
				String Str = new String(data, 0, i, "UTF-8");
				return Str;
			} else {
				return " ";
			}

		} finally {
			// The finally block closes the streams but does not clear the fields; the next call's
			// closeConnection closes them again.
			if (outStream != null)
				outStream.close();
			if (inStream != null)
				inStream.close();
			if (httpConn != null)
				httpConn.close();
		}

	}

	/**
	 * Opens a POST to the current host and path, writes the form body and reads the response code.
	 * It returns true only for a temporary redirect (302), after storing the new host and path.
	 */
	private boolean postRequest(String path, String postData)
			throws Exception {
		try {
			closeConnection();
		} catch (Exception e) {

		}
		if (useTestServer) {
			httpConn = (HttpConnection) Connector
					.open("http://10.0.0.172:80" + path);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("X-Online-Host", host);
		} else {
			httpConn = (HttpConnection) Connector
					.open("http://" + host + path);
			httpConn.setRequestMethod("POST");
		}
		httpConn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		httpConn.setRequestProperty("Connection", "close");
		httpConn.setRequestProperty("Pragma", "no-cache");
		outStream = httpConn.openOutputStream();
		outStream.write(postData.getBytes());
		inStream = httpConn.openInputStream();
		int responseCode = httpConn.getResponseCode();
		if (responseCode == HttpConnection.HTTP_MOVED_TEMP) {
			this.path = httpConn.getHeaderField("Location").trim();
			int k;
			int flag = 0;
			host = this.path.substring(0, 7);
			host = this.path.substring(7, this.path.length());
			k = host.indexOf("/");
			host = this.path.substring(7, k + 7);
			this.path = this.path.substring(k + 7, this.path.length());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true only when opening, building and sending the message all succeed and closing
	 * does not throw. Any Throwable during sending yields false.
	 */
	private boolean sendSms() {

		boolean flag = true;
		String address = "sms://" + smsNumber;

		MessageConnection smsConn = null;
		try {
			smsConn = (MessageConnection) Connector.open(address);
			TextMessage smsMessage = (TextMessage) (smsConn.newMessage(MessageConnection.TEXT_MESSAGE));
			smsMessage.setAddress(address);
			smsMessage.setPayloadText(smsBody);
			smsConn.send(smsMessage);
		} catch (Throwable t) {
			flag = false;
		}

		if (smsConn != null) {
			try {
				smsConn.close();
			} catch (IOException ioe) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * In mode 1, OK accepts the name only after validateName passes; otherwise the alert is shown
	 * and the form stays in place. In both modes, OK and Cancel drop the form and show the canvas.
	 */
	public final void commandAction(Command c, Displayable d) {

		switch (commandMode) {
		case 1:
			if (c == okCommand) {
				if (!validateName()) {
					return;
				}
				playerName = nameField.getString().trim();
				display.setCurrent(this);
				nameForm = null;

			} else if (c == cancelCommand) {
				display.setCurrent(this);
				nameForm = null;
			}
			break;
		case 2:
			if (c == okCommand) {

				dataField.getString();

				display.setCurrent(this);
				nameForm = null;

			} else if (c == cancelCommand) {
				display.setCurrent(this);
				nameForm = null;
			}
			break;
		}

	}

	/**
	 * Weighs each printable ASCII character (33–126) as 1 and any other character as 2, and allows
	 * a total of at most 8. For example, "ab" plus two Chinese characters weighs 2 + 4 = 6 and
	 * passes. A space counts 2, and an empty name fails.
	 */
	private boolean validateName() {
		String name = nameField.getString();
		int nameLength = 0;
		boolean flag = true;
		if (name.length() == 0) {
			flag = false;
		}
		for (int i = 0; i < name.length(); i++) {
			char character = name.charAt(i);
			if (character >= 33 && character <= 126) {
				nameLength++;
			} else {
				nameLength += 2;
			}
		}
		if (nameLength > 8) {
			flag = false;
		}
		if (!flag) {
			Alert alert = new Alert("错误！",
					"用户名英文数字不超过8个字符，中文不超过4个字符，请正确输入您的用户名，然后再试！", null, null);
			alert.setTimeout(2000);
			display.setCurrent(alert);
		}
		return flag;
	}

	/**
	 * The text field holds at most 8 characters; validateName's weighting then limits wide
	 * characters further. Setting commandMode to 1 routes the form's commands to the name branch.
	 */
	private void showNameInput() {

		nameField = new TextField("姓名:", playerName, 8, TextField.ANY);

		nameForm = new Form("输入姓名");

		nameForm.append(nameField);
		nameForm.append("姓名是由英文字符和数字或中文组成，英文数字不超过8个字符，中文不超过4个字符。\n");

		nameForm.addCommand(okCommand);
		nameForm.addCommand(cancelCommand);

		commandMode = 1;

		display.setCurrent(nameForm);
		nameForm.setCommandListener(this);
	}

	/**
	 * Keeps printable ASCII (33–126) unchanged and passes every other character to encodeChar, so
	 * '_' and '%' pass through unescaped.
	 */
	private String encodeName(String name) {
		String encodedName = "";
		char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= 33 && chars[i] <= 126) {
				encodedName = encodedName + chars[i];
			} else {
				encodedName = encodedName + encodeChar(chars[i]);
			}
		}
		return encodedName;
	}

	// Always percent-encodes the character as three UTF-8 style bytes
	private String encodeChar(char c) {
		// Forms three bytes from the char's top 4, middle 6 and low 6 bits. For a space (0x20) the
		// bytes are E0, 80 and A0, giving "%E0%80%A0".
		int i = 224 | (c >> 12) & 15;
		int j = 128 | (c >> 6) & 63;
		int k = 128 | c & 63;
		return "%" + toHexDigit(i >> 4) + toHexDigit(i & 0xf) + "%" + toHexDigit(j >> 4) + toHexDigit(j & 0xf)
				+ "%" + toHexDigit(k >> 4) + toHexDigit(k & 0xf);
	}

	/**
	 * Returns one uppercase hex digit for i % 16; for example, 14 gives "E". Callers only pass
	 * values from 0 to 15.
	 */
	private static String toHexDigit(int i) {
		String digit = "";
		switch (i % 16) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			digit = digit + i % 16;
			break;
		case 10:
			digit = digit + "A";
			break;
		case 11:
			digit = digit + "B";
			break;
		case 12:
			digit = digit + "C";
			break;
		case 13:
			digit = digit + "D";
			break;
		case 14:
			digit = digit + "E";
			break;
		case 15:
			digit = digit + "F";
			break;
		}
		return digit;
	}
	
	/**
	 * Draws a 4-row arrow whose tip is at (x, y). When f is true the rows widen downward, giving
	 * an up arrow; when false they widen upward, giving a down arrow.
	 */
	private static void drawArrow(int x, int y, Graphics g, boolean f){
		if(f){
			g.fillRect(x,       y, 1, 1);
			g.fillRect(x-1, y + 1, 3, 1);
			g.fillRect(x-1, y + 2, 3, 1);		
			g.fillRect(x-2, y + 3, 5, 1);
		}else{
			g.fillRect(x,       y, 1, 1);
			g.fillRect(x-1, y - 1, 3, 1);
			g.fillRect(x-1, y - 2, 3, 1);		
			g.fillRect(x-2, y - 3, 5, 1);
		}
		
	}

	private void drawButton(int x1, int y1, String text, Graphics g){
		
		g.setColor(0x122c71);
		// The box is centred on x1 using the text width, but its width is always buttonWidth,
		// which is sized from the "返回" label.
		g.fillRect(x1 - font.stringWidth(text)/2-1, y1-1, buttonWidth , buttonHeight);
		
		g.setColor(0xffffff);
		g.drawRect(x1 - font.stringWidth(text)/2-1, y1-2, buttonWidth , buttonHeight);
		g.drawString(text, x1, y1, Graphics.TOP | Graphics.HCENTER);

		
	}
	
	/**
	 * Scans the response character by character. Sections beginning with 'P' or 'R' followed by
	 * ':' two places later are skipped past. Colons are counted up to three and pipes are counted
	 * without limit, and these counts decide whether a character goes to i5s (best score), i6s
	 * (best rank) or rank. Once three colons are seen, and unless a 'P' section was met, the
	 * remaining text without line breaks becomes rankReturn.
	 */
	private void parseRanking(String s) {

		int i5 = 0;
		int i6 = 0;
		int flag = 0;
		String i5s = "";
		String i6s = "";
		String rank = "";
		String rankReturn = "";
		if (s.length() == 0) {
			return;
		}
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {

			if (chars[i] == 'P' && chars[i + 2] == ':') {
				flag = 1;
				i += 3;
			}
			if (chars[i] == 'R' && chars[i + 2] == ':') {

				i += 3;
			}
			if (chars[i] == ':' && i5 < 3) {
				i5++;
				if (i5 == 3) {
					i++;
				}
			}
			if (chars[i] == '|') {
				i6++;
			}
			if (chars[i] != '|' && chars[i] != ':' && chars[i] != 'P'
					&& chars[i] != 'T' && chars[i] != '\n' && chars[i] != '\r') {
				if (i5 == 1 && i6 == 1) {
					i5s = i5s + chars[i];

				}
				if (i5 == 2 && i6 == 1) {
					i6s = i6s + chars[i];

				}
				if (i5 == 2 && i6 == 2) {

					rank = rank + chars[i];
				}
			}
			if (flag == 0) {
				if (i5 == 3) {
					if (chars[i] != '\n' && chars[i] != '\r') {

						rankReturn = rankReturn + chars[i];
					}
				}
			}
		}

		// rankReturn is split on '|' into consecutive slots. For "1|A|900|2|B|800|", slots 0–5 are
		// filled, cycleIndex ends at 5 and netRowCount is 5 / 3 = 1, the index of the last full
		// row. A token with no '|' after it is dropped.
		displayLines = new String[(maxRows) * 4];
		if (rankReturn.length() != 0) {
			int index = rankReturn.indexOf('|');
			String temp;
			int cycleIndex = 0;
			while (index < rankReturn.length()) {
				temp = rankReturn.substring(0, index);
				displayLines[cycleIndex] = temp;
				rankReturn = rankReturn.substring(index + 1);
				index = rankReturn.indexOf('|');
				if (index == -1)
					break;
				cycleIndex++;
			}
			netRowCount = cycleIndex / 3;
			// For an upload, the summary row shows the player's rank; for a query, it shows their
			// best score and best online rank. It is written one row past the last full row.
			if ((state == 2)) {
				netRowCount += 1;
				displayLines[(netRowCount*3 + 0)] = ""; 
				displayLines[(netRowCount*3 + 1)] = "您的排名：";
				displayLines[(netRowCount*3 + 2)] = "第 " + rank; 
			}
			if ((state == 3)) {
				netRowCount += 1;
				displayLines[(netRowCount*3 + 0)] = ""; 
				displayLines[(netRowCount*3 + 1)] = "您的最高分:" + i5s;  
				displayLines[(netRowCount*3 + 2)] = "最高网络排名:" + i6s; 
			}

		} else {
			// With no ranking text, three message lines go in the first row and netRowCount is 0.
			netRowCount = 0;
			displayLines[0] = " ";
			displayLines[1] = "目前没有玩家";
			displayLines[2] = "上传过成绩.";
		}


	}

	/**
	 * Uses local variables, not the shared connection fields, so it does not disturb httpPost. The
	 * body is read into a 1000-byte buffer and decoded with the platform default charset.
	 */
	private String httpGet(String path) throws IOException {
		HttpConnection httpConn = null;
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			if (useTestServer) {
				httpConn = (HttpConnection) Connector.open("http://10.0.0.172:80" + path);
				httpConn.setRequestProperty("X-Online-Host", "www.scoreserver.example:80");
			} else {
				httpConn = (HttpConnection) Connector.open("http://www.scoreserver.example:80" + path);
			}

			outStream = httpConn.openOutputStream();
			inStream = httpConn.openInputStream();
			int responseCode = httpConn.getResponseCode();
			String contentType = httpConn.getType();
			byte[] buf = new byte[1000];
			byte[] data;
			int cnt = 0;
			int i = 0;

			while ((cnt = inStream.read()) != -1) {
				buf[i] = (byte) cnt;
				i++;
			}
			data = new byte[i];
			for (int ii = 0; ii < data.length; ii++) {
				data[ii] = buf[ii];
			}
			String Str = new String(data);
			Str = Str.substring(0, i);
			return Str;
		} finally {
			if (outStream != null)
				outStream.close();
			if (inStream != null)
				inStream.close();
			if (httpConn != null)
				httpConn.close();
		}
	}

	/**
	 * Text before the first '|' becomes serviceCode and text after it becomes smsNumber, both
	 * trimmed. The caller checks that the '|' exists.
	 */
	private void parseSmsInfo(String infoString){
		int i = infoString.indexOf('|');
	    String s1 = infoString.substring(0, i);
		String s2 = infoString.substring(i+1); 
		serviceCode = s1.trim();
		smsNumber = s2.trim();
		return;
	}
	
	/**
	 * Record 1 of store "lxx" holds two bytes, and a first byte of 0 means registered. A new store
	 * starts as {1, 1}, meaning not registered.
	 */
	private static void loadFlag() {
		try {
			RecordStore rs = RecordStore.openRecordStore("lxx", true);
			int nRecs = rs.getNumRecords();
			if (nRecs <= 0) {
				byte[] data = new byte[2];
				data[0] = 1;
				data[1] = 1;
				rs.addRecord(data, 0, data.length);
			} else {
				byte[] data;
				data = null;
				data = rs.getRecord(1);
				if(data[0]==0)
					registered = true;
			}
			rs.closeRecordStore();
		} catch (Exception re) {
		}
	}

	/**
	 * Overwrites record 1 with {0 if registered, otherwise 1, 0}. This assumes loadFlag has
	 * already created the record; otherwise setRecord throws and the catch ignores it.
	 */
	private static void saveFlag() {
		try {
			RecordStore rs = RecordStore.openRecordStore("lxx", true);
			byte[] data = new byte[2];
			if(registered)
				data[0] = 0;
			else
				data[0] = 1;
			data[1]=0;
			rs.setRecord(1, data, 0, data.length);
			
			rs.closeRecordStore();
		} catch (Exception re) {
		}
	}

	/**
	 * Clearing running ends the worker loop after its current tick, and the display returns to the
	 * screen supplied to the constructor.
	 */
	private void exitGame(){
		running = false;
		state = 0;
		display.setCurrent(previousDisplayable);
		GameCanvas.musicRestartPending = true;
	}	
}
