/*
 * Reads the previous day's application log, turns each pipe-separated key=value line into a JSON
 * object, and posts the collected objects with the application name to the portal's syncLog
 * endpoint. save does the whole job in one call: it picks the file, parses it line by line into a
 * JSONArray, wraps that as items with appName, and sends it. No state is kept between calls.
 */
package com.weldabex.log.manager;

import com.weldabex.log.Constants;
import com.weldabex.toolkit.util.DateStyle;
import com.weldabex.toolkit.util.DateUtil;
import com.weldabex.toolkit.util.HttpClientUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class LogManager {

	/**
	 * Throws IOException when the chosen file cannot be opened, since the last fallback, the live
	 * log at path, is opened without an existence check.
	 */
	public void save() throws IOException, JSONException {
		System.out.println(
				"log add database is start ======= "+DateUtil.DateToString(new Date(), DateStyle.YYYY_MM_DD_HH_MM_SS));
		
		String path = Constants.LOG_FILE_PATH;
		
		
		
		//找到文件路径地址（前一天的日志文件）
		String filePath = path+"."+DateUtil.DateToString(DateUtil.addDay(new Date(), -1),DateStyle.YYYY_MM_DD);
		File file = new File(filePath);
		if (!file.exists()) {
			// 如果文件路径地址不存在，加上 .log 后缀再试
			file = new File(filePath + ".log");
			if (!file.exists()) {
				// 如果上述两种情况都不存在，就直接取当前的日志文件
				file = new File(path);
			}
		}

		InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "UTF-8");  
        BufferedReader reader= new BufferedReader(isr);  
        String tempString = null;
        JSONArray logArray = new JSONArray();
        while ((tempString = reader.readLine()) != null) {
        	//保存日志的信息对象
        	JSONObject logMessageObj = new JSONObject();
        	//每行文件的内容构建成json数据
        	//1、先拆分
        	String[] logMessages = tempString.split("\\|");
        	for (String logMessage : logMessages) {
        		try{
        			// A segment without '=' throws ArrayIndexOutOfBoundsException here, which the
        			// catch prints and skips. A blank line therefore still yields an empty object.
        			// A value containing another '=' keeps only the text up to it.
        			String logMessageObjKey = logMessage.split("=")[0];
            		String logMessageObjValue = logMessage.split("=")[1];

            		//特殊字符处理：requestParam 里面的数据
            		if(logMessageObjKey.equals("requestParam")){
                		// Example: _dc:1540532383845&page:1 becomes _dc=1540532383845&page=1.
                		logMessageObjValue = logMessageObjValue.replace(":", "=");
                	
                	}
            		
            		logMessageObj.put(logMessageObjKey, logMessageObjValue);	
        		}catch(Exception e){
               	 System.out.println("log line data ======= "+tempString); 
               	 System.out.println("log line logMessage  ======= "+logMessage); 
        			
        		}
        		
        	}		
    	 // Every line adds exactly one object, even when all its segments failed, so items has one
    	 // entry per line read.
    	 logArray.put(logMessageObj);
        }
      
        reader.close(); 
		
		JSONObject logObj = new JSONObject();
		logObj.put("items", logArray);
		logObj.put("appName", Constants.LOG_APP_NAME);
		// The response text is only printed, not checked, so a rejected sync does not raise an
		// error.
		String result = HttpClientUtils.getInstance().httpPost(Constants.PORTAL_SERVICE_URL+"/service/rest/us.Log/collection/syncLog",logObj);
		System.out.println("同步日志返回结果================="+result);
		
	
	}

	/**
	 * Prints 6 for the sample line, one per '|'-separated key=value segment.
	 */
	public static void main(String[] args) {
		String str = "userId=null|ip=203.0.113.58|requestTime=2018-10-26 13:39:42|requestUrl=/service/rest/member.CardInfo/collection/query|requestMethod=GET|requestParam=_dc:1540532383845&page:1&start:0&limit:25";
		String[] strs = str.split("\\|");
		System.out.println(strs.length);
	}
}
