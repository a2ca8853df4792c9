/*
 * Five package-private constants naming file selection types.
 */
package io.dcloud.uniplugin.chat.ui;

enum SelectFileType {
    All,
    Camera_IMAGE,
    Camera_VIDEO,
    FILE,
    Log
}
