/*
 * Holds session values and builds one Cookie header string from them. The three-argument
 * constructor sets the id, session and token, while username and myidgid come only from setters.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class IDGardCookieDTO implements Serializable {

	private String myidgid;
	private String username;
	private String crossSitePrevention;
	private String idgardId;
	private String jsessionId;
	
	public IDGardCookieDTO(){
		
	}
	
	public IDGardCookieDTO(String idgardId, String jsessionId, String crossSitePrevention){
		this.crossSitePrevention = crossSitePrevention;
		this.idgardId = idgardId;
		this.jsessionId = jsessionId;
	}
	
	public String getMyidgid() {
		return myidgid;
	}
	public void setMyidgid(String myidgid) {
		this.myidgid = myidgid;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getCrossSitePrevention() {
		return crossSitePrevention;
	}
	public void setCrossSitePrevention(String crossSitePrevention) {
		this.crossSitePrevention = crossSitePrevention;
	}
	public String getIdgardId() {
		return idgardId;
	}
	public void setIdgardId(String idgardId) {
		this.idgardId = idgardId;
	}
	public String getJsessionId() {
		return jsessionId;
	}
	public void setJsessionId(String jsessionId) {
		this.jsessionId = jsessionId;
	}
	
	/**
	 * When both ids are set, they are URL-encoded as UTF-8, so "a b" becomes "a+b". Otherwise they
	 * are concatenated as they are, and a null shows as "null". The token and the MYIDGID value
	 * are never encoded, and the username is encoded in both branches.
	 */
	public String getCookieAsString(){
		String cookie = null;
		try {
			if(this.idgardId != null && this.jsessionId != null){
				cookie = "IDGARDID="+ URLEncoder.encode(this.idgardId, "UTF-8") + "; JSESSIONID=" + URLEncoder.encode(this.jsessionId, "UTF-8")
						+ "; ClIENT_TOKEN=" + this.crossSitePrevention + "; uname=" + URLEncoder.encode(username, "UTF-8")
						+ "; MYIDGID=" + myidgid;
			}else{
				cookie = "IDGARDID="+ idgardId + "; JSESSIONID=" + jsessionId
						+ "; ClIENT_TOKEN=" + this.crossSitePrevention + "; uname=" + URLEncoder.encode(username, "UTF-8")
						+ "; MYIDGID=" + myidgid;
			}
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the trace is printed and the method returns null.
			e.printStackTrace();
		}
		return cookie;
	}
}
