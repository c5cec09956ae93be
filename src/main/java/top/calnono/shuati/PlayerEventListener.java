/*
 * Single-method callback that receives a type, a value and a media id, all as strings.
 */
package top.calnono.shuati;

public interface PlayerEventListener {
    void onEvent(String type, String value, String mediaId);
}
