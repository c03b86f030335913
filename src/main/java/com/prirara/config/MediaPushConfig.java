package com.prirara.config;

/**
 * 推流配置
 */
public class MediaPushConfig {
}
