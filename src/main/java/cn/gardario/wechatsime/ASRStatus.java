/*
 * Two constants that name whether a recognition session has started or has ended.
 */
package cn.gardario.wechatsime;

public enum ASRStatus {
	ASR_START, ASR_END
}
