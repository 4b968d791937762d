/*
 * Sample-rate choices accepted by RecognizerDialog.setSampleRate.
 */
package cn.gardario.usc;

public enum Rate {
    rate8k,
    rate11k,
    rate16k,
    rate22k
}
