/*
 * Single-method callback that receives two strings, a type and a status.
 */
package top.calnono.shuati;

public interface FilePickListener {
    void onResult(String type, String status);
}
