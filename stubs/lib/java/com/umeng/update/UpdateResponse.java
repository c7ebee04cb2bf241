// Stand-in for the Umeng update SDK's UpdateResponse (com.umeng.update): a small replacement written for this project.
package com.umeng.update;

public class UpdateResponse {

	public boolean hasUpdate;
	public String version;
	public String updateLog;
}
