/*
 * Holds one thread's share of a download: thread id, start and end positions, completed size and
 * URL. The full constructor sets all of them together, only getters read them, and the no-argument
 * constructor leaves zeros and a null URL.
 */
package com.baidu.mobads.remote.download;

class DownloadInfo {

    private int threadId;
    private int startPos;
    private int endPos;
    private int compeleteSize;
    private String url;

    public DownloadInfo() {
    }

    public DownloadInfo(int threadId, int startPos, int endPos, int cs, String url) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = cs;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public int getCompeleteSize() {
        return compeleteSize;
    }

    @Override
    public String toString() {
        // The URL is left out of the string form.
        return "DownloadInfo [threadId=" + threadId + ", startPos=" + startPos
                + ", endPos=" + endPos + ", compeleteSize=" + compeleteSize + "]";
    }

}
