/*
 * Exposes a JSON REST action that runs LogManager.save on request and reports the outcome as a
 * ServiceResult.
 */
package com.weldabex.log.service.rest;

import com.weldabex.framework.rest.ActionMethod;
import com.weldabex.framework.rest.RestService;
import com.weldabex.framework.service.ServiceResult;
import com.weldabex.log.manager.LogManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 提供日志远程访问service
 */
@RestService(name = "weldabexLog.LogService")
public class LogService {

	@Autowired
	private LogManager logManager;
	
	
	@ActionMethod(response = "json")
	public Object syncLogToPortal(HttpServletResponse response, HttpServletRequest request) {
		// Any exception from reading, parsing or posting yields code 9 with its message appended;
		// otherwise code 1 is returned.
		try {
			logManager.save();
			return new ServiceResult(1, "同步成功");
		}  catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(9, "同步失败："+e.getMessage());
		}
	}
	
}
