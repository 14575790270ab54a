/*
 * Common marker type that the Weibo wrapper implements for social network APIs.
 */
package com.fenlaria.sns;

public interface SNSApi {
}
