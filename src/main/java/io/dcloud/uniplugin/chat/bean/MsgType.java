/*
 * Seven message kinds: text, audio, video, picture, location, file data, unknown.
 */
package io.dcloud.uniplugin.chat.bean;

public enum MsgType {
    Text,
    FileAudio,
    FileVideo,
    FilePic,
    Location,
    FileData,
    Unkown;
}
