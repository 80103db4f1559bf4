/*
 * Declares file-private channel and notification ids, public intent action names, a command key
 * with its start value, and a log tag.
 */
package io.flutter.plugins.videoplayer

private var CHANNEL_ID = "VideoPlayerChannelId"
private var NOTIFICATION_ID = 1

const val ACTION_EXIT_PIP = "PlayerNotificationService.ACTION_EXIT_PIP"
const val ACTION_PLAY_PAUSE = "PlayerNotificationService.PLAY_PAUSE"
const val ACTION_CLOSE = "PlayerNotificationService.CLOSE"
const val ACTION_UPDATE_NOTIFICATION = "PlayerNotificationService.UPDATE_NOTIFICATION"
/**
 * This key and the start value on the next line are meant to be used together as a key/value pair.
 */
const val MAIN_SERVICE_COMMAND_KEY = "MAIN_SERVICE_COMMAND_KEY"
const val MAIN_SERVICE_START_COMMAND = 1

const val DEBUG_TAG = "VideoPlayerService"
