package com.calretro.epvweb.server;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.calretro.epvweb.client.EPVWebService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/**
 * Reads study descriptors from the archive folder that the init-param "archive" names, a path in
 * this web application.
 */
public class EPVWebServiceImpl extends RemoteServiceServlet implements EPVWebService
{
	public String getStudyDescriptor(String uid) throws Exception
	{
		try (InputStream in = getServletContext().getResourceAsStream(getInitParameter("archive") + uid + "/study.xml"))
		{
			if (in == null)
				throw new FileNotFoundException(uid);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
