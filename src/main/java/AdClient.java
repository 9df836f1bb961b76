/*
 * Fetches a banner ad over HTTP from one of three ad servers picked at random. It cuts the click
 * URL and the image URL out of the returned HTML at fixed character offsets, and falls back to a
 * fixed image URL when the download or the parsing throws. It also keeps the trial and activation
 * state in one record-store record of the form deviceId:code-trialCount. The device id is CP plus
 * eight random capital letters, and a valid code is the digit checksum of those letters.
 * checkActivation creates or reads the record, saveActivation writes it and resetTrial zeroes its
 * count.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AdClient { 
	
	private static void log(String msg){		
		Midlet.log.append(msg + "\n");
	}
	
	/**
	 * Expects markup like <a href="URL"><img ...>. A missing end marker makes indexOf return -1,
	 * so substring throws; that is rethrown as a plain Exception so that fetchAd falls back.
	 */
	private static AdInfo parseRedirectAd(String adHtml) throws Exception {
		AdInfo ad = null;
		
		try {
			String strURL = null;
			String strImage = null;
			String clickUrl = null;
			Image image = null;
			
			// The +6 skips the six characters of href=" and the -1 drops the closing quote before
			// ><img, so <a href="u"><img yields u.
			strURL = adHtml.substring( adHtml.indexOf("href=")+6, adHtml.indexOf("><img")-1 );
			// replace every &amp; in the url with &
			String replacement ="&";
			String find = "&amp;";	
			//using stringbuffer for mutable string.
				StringBuffer strBuffer = new StringBuffer();
				int index = 0;
				int lastIndex = 0;
				int lengthFinder = find.length();
				// Copies the text between matches and appends & for each one, resuming the search
				// after the match; a&amp;b&amp;c becomes a&b&c. With no match only the tail copy
				// runs, so the URL comes back unchanged.
				index = strURL.indexOf(find);
				while(index!= -1)
				{
					strBuffer.append(strURL.substring(lastIndex, index)).append(replacement);
					lastIndex = index + lengthFinder;
					index = strURL.indexOf(find, lastIndex);
				}
				strBuffer.append(strURL.substring(lastIndex, strURL.length()));
				clickUrl = strBuffer.toString();
			// location= is nine characters, so the value starts right after the equals sign; the
			// -1 drops the quote before " alt". The other branch skips <img src=" (ten characters
			// including the quote).
			if (adHtml.indexOf("location=") != -1) {
				strImage = adHtml.substring( adHtml.indexOf("location=")+9, adHtml.indexOf(" alt")-1 );
			} else {
				strImage = adHtml.substring( adHtml.indexOf("<img src=")+10, adHtml.indexOf(" alt")-1 );		
			}
			
			log("clickURL=" + clickUrl);
			log("strImg=" + strImage);
			
			image = downloadImage(strImage);
			
			ad = new AdInfo(clickUrl, image);
		} catch (StringIndexOutOfBoundsException e) {
			throw new Exception("StringIndexOutOfBoundsException");
		}
		
		return ad;
	}
	
	/**
	 * Cuts the click URL the same way as parseRedirectAd but leaves &amp; as it is; the image URL
	 * runs from just after src=" to the next quote.
	 */
	private static AdInfo parseImageAd(String adHtml) throws Exception {
		AdInfo ad = null;
		
		try {
			String strURL = null;
			String strImage = null;
			Image image = null;
			
			strURL = adHtml.substring( adHtml.indexOf("href=")+6, adHtml.indexOf("><img")-1 );
			strImage = adHtml.substring( adHtml.indexOf("src=")+5, adHtml.indexOf("\"", adHtml.indexOf("src=")+6) );
								
			log("clickURL=" + strURL);
			log("strImg=" + strImage);
			
			image = downloadImage(strImage);
			
			ad = new AdInfo(strURL, image);
		} catch (StringIndexOutOfBoundsException e) {
			throw new Exception("StringIndexOutOfBoundsException");
		}
		
		return ad;
	}
	
	/**
	 * Here the click URL ends two characters before ><img. The indexes are declared outside the
	 * try so that the handler can log how far parsing got and reuse the href position.
	 */
	private static AdInfo parseLinkAd(String adHtml) throws Exception {
		AdInfo ad = null;
		int index = -1;
		int index_1 = -1;
		int index_2 = -1;
		int index_3 = -1;
		
		try {
			String strURL = null;
			String strImage = null;
			Image image = null;
			
			index = adHtml.indexOf("href=");
			index_1 = adHtml.indexOf("><img");
			strURL = adHtml.substring( index+6, index_1-2 );

			index_2 = adHtml.indexOf("src=");
			index_3 = adHtml.indexOf("\"", index_2+6);
			strImage = adHtml.substring( index_2+5, index_3);
			
			log("clickURL=" + strURL);
			log("strImg=" + strImage);
			
			image = downloadImage(strImage);
			
			ad = new AdInfo(strURL, image);
		} catch (StringIndexOutOfBoundsException e) {
			log(index + " " +  index_1 + " " +  index_2 + " " +  index_3);
			// Without href= nothing is salvaged. Otherwise the click URL runs up to the next quote
			// after href=" and is paired with a fixed image. A failure inside this handler
			// propagates to fetchAd.
			if (index == -1) {
				throw new Exception("StringIndexOutOfBoundsException");
			} else {
				index_2 = adHtml.indexOf('"', index+6);
				log("index_2=" + index_2);
				String clickUrl = adHtml.substring(index+6, index_2);				
				log("clickURL=" + clickUrl);
				String strImage = "http://cdn.example/mojiva.gif";
				Image image = downloadImage(strImage);				
				ad = new AdInfo(clickUrl, image);
			}
		}
		
		return ad;
	}
	
	/**
	 * Uses fixed click and image URLs with no parsing; it returns null when the image download
	 * fails, so fetchAd can return null too.
	 */
	private static AdInfo loadBuzzCityAd() {
		AdInfo ad = null;
		String clickUrl = "http://click.buzzcity.net/click.php?partnerid=YOUR_BUZZCITY_PARTNER_ID";
		String strImg = "http://ads.buzzcity.net/show.php?partnerid=YOUR_BUZZCITY_PARTNER_ID";
		
		try {
			Image image = downloadImage(strImg);
			ad = new AdInfo(clickUrl, image); 
		}
		catch(Exception e){
				log(e.toString());
		}
		
		return ad;
	}
	
	/*
	 * Loads an ad from a randomly chosen network,
	 * falling back to BuzzCity when that fails.
	 */
	public static AdInfo fetchAd(String deviceId, int sizes) {		
		AdInfo ad = null;
		
		// The platform name goes into the ua parameter of two requests; a device that reports none
		// sends J2ME.
		String platform = System.getProperty("microedition.platform");
		if (platform == null || platform.equals("")) {
			platform = "J2ME";
		}
		
		// Picks 1, 2 or 3. Each value selects both the request URL below and the matching parser,
		// so the switch and the if chain must stay in step.
		int adSelect = randomInt(1, 3);
		log("adSelect = " + adSelect);
		
		String urlName = "";
		switch(adSelect) {
		case 1:
			urlName = "http://ad.qwapi.com/adserver/render?ua=" + platform + "&pid=YOUR_QWAPI_PUBLISHER_ID&sid=YOUR_QWAPI_SITE_ID&adm=b";
			break;
		case 2:
			urlName = "http://adfonic.net/js/YOUR_ADFONIC_SLOT_ID?r.id=" + deviceId;
			break;
		case 3:
			urlName = "http://www.mojiva.com/adstatic.php?site=YOUR_MOJIVA_SITE_ID&zone=YOUR_MOJIVA_ZONE_ID&adstype=2&ua=" + platform;
			break;
		}	
		
		try {
			log("urlName = " + urlName);
			
			// A non-200 status, a read error or a parse failure all land in the catch below, which
			// tries the fallback ad.
			String adHtml = downloadText(urlName);
			log(adHtml);
			
			if (adSelect == 1) {
				ad = parseRedirectAd(adHtml);
			}
			
			if (adSelect == 2) {
				ad = parseImageAd(adHtml);			
			}
			
			if (adSelect == 3) {
				ad = parseLinkAd(adHtml);			
			}
			
		} catch (Exception e) {
			log(e.toString());
			log("use BuzzCity");
			ad = loadBuzzCityAd();
		}
		
		return ad;
	}

	private static Random random = new Random();	
	
	/**
	 * Builds an id of CP plus eight letters from A to Z, e.g. CPKQAZMTRB; checksum turns these
	 * letters into the eight-digit activation code.
	 */
	private static String randomCode() {
		
		char[] charArry = new char[26];
		char[] codeArry = new char[8];
		
		for(int i=0; i<charArry.length; i++) {
			charArry[i] = (char) ('A' + i);
		}
		
		for(int index=0; index<codeArry.length;index++ ) {
			codeArry[index] = charArry[(randomInt(0, 25))];
			 
		}
		
		String code = "CP" + new String(codeArry);		
		return code;
	}
	
	/**
	 * Skips two characters, then maps each character c to the last decimal digit of c/10 + c%8.
	 * For example, A (65) gives 6 + 1 = 7, and Z (90) gives 9 + 2 = 11, so 1. Input shorter than
	 * two characters makes substring throw.
	 */
	public static String checksum(String code) {
		code = code.substring(2); //ignore the 1st 2 charactors
		char[] chars = code.toCharArray();
		int[] array = new int[chars.length];
		String checksum = "";
		int temp;
		
		for(int index=0; index<array.length; index++) {
			array[index] = chars[index]/10 + chars[index]%8;
			temp = array[index]/10;
			checksum += String.valueOf((array[index] - temp*10));
		}
		
		return checksum; 
	}
	
	
	/**
	 * Returns OK on the first run, once the code differs from ######## or on any exception, and
	 * TRIAL when a start was counted. Otherwise it returns the device id, which tells the caller
	 * to show the activation form. The record splits at the first colon and the first dash.
	 */
	public static String checkActivation(boolean trailDecreasing) {		
		String ret = "OK";
		
		try {	
						 
			// A saved record is about 21 bytes (10-character id, colon, 8-character code, dash,
			// count), well under this buffer.
			byte[] data = new byte[100];
			String aicome = new String(); 
			
			RecordStore activateRS = RecordStore.openRecordStore("WorldCup", true);
			log("ACTIVATION_TYPE has: " + activateRS.getNumRecords() + " record");		
			
			if (activateRS.getNumRecords() <= 0) {
				// first run: create a record with a new device id, an empty code and one trial used
				String deviceId = randomCode();
				String code = "########";
				// The store is closed here because saveActivation opens it again itself.
				activateRS.closeRecordStore();
				
				saveActivation(deviceId, code, 1);
				checksum(deviceId);
			} else {				
				int index = 0;
				int index_1 = 0;
				
				// Record ids start at 1, so this reads the first record that saveActivation added.
				int dataLength = activateRS.getRecord( 1, data, 0 );
				aicome = new String( data, 0, dataLength );
				index = aicome.indexOf(":");
				index_1 = aicome.indexOf("-");
				String deviceId = aicome.substring(0, index);
				String code = aicome.substring(index+1, index_1);
				int trialTimes = Integer.parseInt(aicome.substring(index_1+1));
				activateRS.closeRecordStore();
				
				if (!code.equals("########")) {
					//it is checksum!!!
				}
				else {
					if (trialTimes >= 5) {
						ret = deviceId;
					}
					else {
						// Counts 1 to 4 become 2 to 5 and return TRIAL. The next start finds 5 and
						// gets the device id, so the first run plus four counted starts are
						// allowed.
						if (trailDecreasing) {
							trialTimes++;
							saveActivation(deviceId, code, trialTimes);
							ret = "TRIAL";
						} else {
							// set ret = device ID, render to activation UI
							ret = deviceId;
						}
					}
				}				
								
			}            
		}
        catch( Exception e ) {				
			// Any record-store or parse failure is flagged in Midlet.hadError while OK is still
			// returned.
			Midlet.hadError = true;			
			log(e.toString());
		}

		return ret;
	}
	
	/**
	 * Adds record 1 when the store is empty and overwrites it otherwise. The parsers need an id
	 * without a colon and a code without a dash, which holds for letter ids, ######## and digit
	 * codes. Failures are only logged.
	 */
	public static void saveActivation(String deviceId, String code, int trialTime) {
		try {
			RecordStore activateRS = RecordStore.openRecordStore("WorldCup", true);
			String info = deviceId + ":" + code + "-" + trialTime;
			byte[] data = info.getBytes();
			
			if (activateRS.getNumRecords() == 0) {
				activateRS.addRecord(data, 0, data.length);
			}
			else {
				activateRS.setRecord(1, data, 0, data.length);
			}
			
			activateRS.closeRecordStore();
		}
		catch(Exception e) {						
			log(e.toString());
		}
	}
	
	// for clicking on the add, reset trial time to 0.
	public static void resetTrial() {
		// Writes only when exactly one record exists and its code is still ########, so an
		// activated record keeps its count.
		try {			 
			byte[] data = new byte[100];
			String aicome = new String(); 
			
			RecordStore activateRS = RecordStore.openRecordStore("WorldCup", true);
			if (activateRS.getNumRecords() == 1) {				
				int index = 0;
				int index_1 = 0;
				
				int dataLength = activateRS.getRecord( 1, data, 0 );
				aicome = new String( data, 0, dataLength );
				index = aicome.indexOf(":");
				index_1 = aicome.indexOf("-");
				String deviceId = aicome.substring(0, index);
				String code = aicome.substring(index+1, index_1);
				int trialTimes = Integer.parseInt(aicome.substring(index_1+1));
				activateRS.closeRecordStore();
				
				if (code.equals("########")) {
					saveActivation(deviceId, code, 0);
				}	
			}           
		}
        catch( Exception e ) {							
			log(e.toString());
		}		
	}
	
	/**
	 * Statuses 200 and 302 go on to read the body; any other status throws IOException. A declared
	 * length allows a single readFully; otherwise bytes are read one at a time until EOFException.
	 */
	private static Image downloadImage(String strImg) throws IOException {
		HttpConnection c = null;
		DataInputStream is = null;
		
		int index = 0;

		try {
			c = (HttpConnection)Connector.open(strImg);

			int status = c.getResponseCode();
			if((status != HttpConnection.HTTP_OK)&&(status != HttpConnection.HTTP_MOVED_TEMP)){
				throw new IOException("HTTP Response Code = " + status);
			}
			int len = (int)c.getLength(); // this value might be -1 if this line is executed too fast
			String type = c.getType();
			log("loadImage status=" + status + " type=" + type + " len=" + len);

			// the content type is inspected but not enforced
			if (!type.equals("image/png")) {
				type.equals("image/jpeg");
			}
			is = c.openDataInputStream();
			if (len <= 0) len = is.available();
			// available() counts only the bytes already received: a body of unknown length is read to its end below
			if (c.getLength() > 0) {                
				// readFully blocks until this many bytes arrive, or throws EOFException if the
				// stream ends early.
				byte[] raw = new byte[len]; 
				is.readFully(raw);
				return Image.createImage(raw, 0, raw.length);
			}
			boolean eof = false;
			byte data = 0;
			// Holds a body of unknown length of up to 40960 bytes.
			byte[] raw = new byte[40960]; 
			// For a three-byte body, the bytes 1, 2 and 3 are stored, then 3 again on EOF, leaving
			// index at 4.
			while(!eof){
				try{
					data = is.readByte();
				}catch(EOFException e){
					eof = true;
				}
				raw[index++] = data;
			}       
			log("count=" + index);
			// the last index++ stored the byte before EOF a second time
			return Image.createImage(raw, 0, index - 1);
		} finally {				
			// Runs on success and on each exception, closing the stream before its connection.
			if (is != null)
				is.close();

			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Accepts only status 200 and decodes the whole body as UTF-8, one character at a time.
	 */
	private static String downloadText(String strUrl) throws IOException {
		HttpConnection c = null;
    	InputStreamReader is = null;
    	
    	String strText = ""; 
    	
		try {
		    c = (HttpConnection)Connector.open(strUrl);

		    int status = c.getResponseCode();
		    if(status != HttpConnection.HTTP_OK){
		    	throw new IOException("HTTP Response Code = " + status);
		    }
		    String type = c.getType();
		    log("type = " + type);
		    
		    // the content type is inspected but not enforced
		    type.indexOf("text/html");
		    is = new InputStreamReader(c.openInputStream(), "UTF-8");
		    StringBuffer b = new StringBuffer();
		    int ch;
		    while ((ch = is.read()) >= 0)
		    {
		    	b.append((char) ch);
		    }
		    strText = b.toString();
		    log("strLength=" + strText.length());
		} finally {
		    // always clean up
		    if (is != null) 
				is.close();
		    if (c != null) 
				c.close();
		}
		
		return strText;
		
	}
			
	/**
	 * Takes the magnitude of nextInt and its remainder by the range size, plus min. For 1..3, a
	 * draw of -7 becomes 7, then 7 % 3 = 1, plus 1 gives 2.
	 */
	private static int randomInt(int min, int max) {		
		int ret = random.nextInt();				
		if (ret < 0) ret = -ret;
		ret = (int) ret % (max - min + 1) + min;
		
		return ret;
		
	}
}
