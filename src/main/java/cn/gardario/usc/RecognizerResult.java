/*
 * One recognized text item; RecognizerDialog fills only text, leaving the other fields at their
 * defaults.
 */
package cn.gardario.usc;

import java.util.HashMap;

public class RecognizerResult {
    public String text;
    public int confidence;
    public HashMap<String, String> semanteme;
}
