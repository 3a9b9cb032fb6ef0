/*
 * Holds HTTP header names as constants, building the Magnet device and geolocation names by
 * joining a plain or async prefix to a shared suffix.
 */
package com.priraro.web.context.api;

/**
 * This interface provides value of some of the most commonly used HTTP headers
 *
 */
public interface HttpHeaders {

    String MAGNET_PREFIX = "X-Magnet-";
    String MAGNET_ASYNC_PREFIX = "X-Magnet-Async-Sub-";
    String USER_AGENT = "User-Agent";
    String ACCEPT_ENCODING = "Accept-Encoding";

    String GEOLOCATION = "Geolocation";
    /**
     * This yields "X-Magnet-Async-Sub-Geolocation"; since the async prefix starts with
     * MAGNET_PREFIX's text, async names also begin with "X-Magnet-".
     */
    String MAGNET_ASYNC_GEOLOCATION = MAGNET_ASYNC_PREFIX+GEOLOCATION;
    String MAGNET_DEVICE_ID = MAGNET_PREFIX+"Device-Id";
    String MAGNET_ASYNC_DEVICE_ID = MAGNET_ASYNC_PREFIX+"Device-Id";
    String MAGNET_DEVICE_APP_NOTIFY_ID = MAGNET_PREFIX+"Device-App-Notify-Id";
    String MAGNET_ASYNC_DEVICE_APP_NOTIFY_ID = MAGNET_ASYNC_PREFIX+"Device-App-Notify-Id";
}
