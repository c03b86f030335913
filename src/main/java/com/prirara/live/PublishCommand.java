/*
 * Integer codes for publishing commands, stream events and publisher settings, held as
 * package-private constants in com.prirara.live. Each group is built from its own base, so no two
 * constants share a value, and the record and multi-publish codes sit apart from the main block.
 */
package com.prirara.live;

class PublishCommand {

    // command value
    private static final int CMD_BASE = 0x1000;
    /**
     * CMD_BASE is 0x1000 (4096), so this group runs from 4097 here up to 4124 for
     * CMD_PUBLISHER_SET_MIRROR.
     */
    static final int CMD_PUBLISH_START = CMD_BASE + 1;
    static final int CMD_PUBLISH_STOP = CMD_BASE + 2;

    static final int CMD_VIDEO_FILTER_ADD = CMD_BASE + 3;
    static final int CMD_VIDEO_FILTER_REMOVE = CMD_BASE + 4;

    static final int CMD_CAMERA_SWITCH = CMD_BASE + 5;
    static final int CMD_CAMERA_FLASHLIGHT_TURNON = CMD_BASE + 6;

    static final int CMD_PLAY_AUDIO_TO_STREAM_START = CMD_BASE + 7;
    static final int CMD_PLAY_AUDIO_TO_STREAM_STOP = CMD_BASE + 8;

    static final int CMD_TURN_FLASHLIGHT_ON = CMD_BASE + 9;
    static final int CMD_SURFACEVIEW_PAUSE = CMD_BASE + 10;
    static final int CMD_SURFACEVIEW_RESUME = CMD_BASE + 11;

    static final int CMD_QUIT = CMD_BASE + 12;

    // event
    static final int CMD_STREAM_WRITE_ERROR_AUDIO = CMD_BASE + 13;
    static final int CMD_STREAM_WRITE_ERROR_VIDEO = CMD_BASE + 14;
    static final int CMD_RTMP_RECONNECT = CMD_BASE + 15;
    static final int CMD_RECONNECT_TIMER_MSG = CMD_BASE + 16;
    static final int CMD_SET_MICROPHONE_MUTE = CMD_BASE + 17;
    static final int CMD_REPORT_STATISTIC = CMD_BASE + 19;
    static final int CMD_INITIALIZATION_FINISHED = CMD_BASE + 20;

    // publisher
    static final int CMD_PUBLISHER_SET_ROTATION = CMD_BASE + 21;
    static final int CMD_PUBLISHER_ADD_IMAGE = CMD_BASE + 22;
    static final int CMD_PUBLISHER_REMOVE_IMAGE = CMD_BASE + 23;
    static final int CMD_PUBLISHER_UPDATE_BITMAP = CMD_BASE + 24;
    static final int CMD_PUBLISHER_UPDATE_URL = CMD_BASE + 25;
    static final int CMD_PUBLISHER_UPDATE_MIRROR = CMD_BASE + 26;
    static final int CMD_PUBLISHER_SET_FILTER = CMD_BASE + 27;
    static final int CMD_PUBLISHER_SET_MIRROR = CMD_BASE + 28;


    /**
     * CMD_REQUEST_MAX is a plain 100, which is below every CMD_BASE code.
     */
    static final int CMD_REQUEST_MAX = 100;
    /**
     * 0x65 is 101, one above CMD_REQUEST_MAX, so CMD_RECORD_START is 102 and CMD_RECORD_STOP is
     * 103, well under the 4096-based block.
     */
    static final int CMD_RECORD_BASE = 0x65;
    static final int CMD_RECORD_START = CMD_RECORD_BASE + 1;

    static final int CMD_RECORD_STOP = CMD_RECORD_BASE + 2;

    /**
     * 0x2000 is 8192, so CMD_PUBLISH_MULTI_START is 8193, clear of the 4097–4124 range.
     */
    static final int CMD_PUBLISH_MULTI_BASE = 0x2000;
    static final int CMD_PUBLISH_MULTI_START = CMD_PUBLISH_MULTI_BASE + 1;
}
