/*
 * Stand-in for the speech SDK's engine: a piece of recognised text as the engine hands it to its
 * recognition listener. Plain code written for this project, not the vendor's code.
 */
package cn.gardario.asr;

/**
 * a is the recognised text, b is true when this is the last piece of the recognition.
 */
public class e {
    public String a;
    public boolean b;
}
