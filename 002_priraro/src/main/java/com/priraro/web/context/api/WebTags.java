package com.priraro.web.context.api;

/**
 * This interface provides values of tags used for web request notifications.
 */
public interface WebTags {

    /**
     * This tag would get propagated to all who are listening to case where a new
     * Session was created.
     */
    String MAGNET_TAG_NEW_SESSION = "NEW_SESSION_COM_MAGNET";
    /**
     * This tag would get propagated to all who are listening to HttpServletRequest processing
     */
    String MAGNET_TAG_SERVLET_REQUEST = "SERVLET_REQUEST_COM_MAGNET";
    /**
     * This tag would get propagated to all who are listening HttpServletResponse processing
     */
    String MAGNET_TAG_SERVLET_RESPONSE = "SERVLET_RESPONSE_COM_MAGNET";
    /**
     * This tag would get propagated to all who are listening to Requester processing
     */
    String MAGNET_TAG_REQUEST_ACCESSOR = "REQUEST_ACCESS_COM_MAGNET";
    /**
     * This tag would get propagated to all who are listening to Response processing
     */
    String MAGNET_TAG_RESPONSE_ACCESSOR = "RESPONSE_ACCESS_COM_MAGNET";
    /**
     * These are tags for separate parts of the user agent (application, API, platform, VM and OS),
     * each ending in _COM_MAGNET like the tags above.
     */
    String MAGNET_TAG_USER_AGENT_APPLICATION = "APP_USER_AGENT_COM_MAGNET";
    String MAGNET_TAG_USER_AGENT_API = "API_USER_AGENT_COM_MAGNET";
    String MAGNET_TAG_USER_AGENT_PLATFORM = "PLATFORM_USER_AGENT_COM_MAGNET";
    String MAGNET_TAG_USER_AGENT_VM = "VM_USER_AGENT_COM_MAGNET";
    String MAGNET_TAG_USER_AGENT_OS = "OS_USER_AGENT_COM_MAGNET";
    @Deprecated
    String ASYNC_PREFIX = "IO_";
    /**
     * This tag would get propagated to all who are listening to the Device.ID processing
     */
    String MAGNET_TAG_DEVICE_ID = "DEVICE_ID_COM_MAGNET";
    String MAGNET_TAG_APP_DEVICE_NOTIFY_ID = "DEVICE_APP_NOTIFY_ID_COM_MAGNET";
    /**
     * Unlike the other tags, this one has no _COM_MAGNET suffix: it is the header name
     * "Geolocation" itself, so the tag and the header share one string.
     */
    String MAGNET_TAG_GEOLOCATION = HttpHeaders.GEOLOCATION;
    /**
     * Starter tag for WebContext context values
     */
    String MAGNET_TAG_APP_CTX_PREFIX = HttpHeaders.MAGNET_PREFIX+"Ctx-";
}
