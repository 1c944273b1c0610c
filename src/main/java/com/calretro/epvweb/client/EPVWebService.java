package com.calretro.epvweb.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("service")
public interface EPVWebService extends RemoteService
{
	/**
	 * The study's descriptor XML as the image archive holds it. Throws for an unknown study.
	 */
	String getStudyDescriptor(String uid) throws Exception;
}
