/*
 * Lets a download report bytes done against the total size.
 */
package com.belneza.connect;

public interface DownloadServiceDelegate {
		public void progressUpdate(int totalsize,int progress);
}
