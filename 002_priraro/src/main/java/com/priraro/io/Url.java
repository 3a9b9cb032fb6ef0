/*
 * Wraps a java.net.URL and answers questions about existence, size, modification time and streams.
 * It reads the file directly when the protocol is file and goes through a URLConnection otherwise.
 * Instances come from toUrl or toUrls, which build anonymous subclasses, and a null raw URL makes
 * most queries return null, false, 0 or -1.
 */
package com.priraro.io;

import com.priraro.common.PicoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

/**
 * A wrapper around {@link java.net.URL} that provides added functionality.
 * The added functionality allows us to determine ways to:
 * <ul>
 * <li>Enable the Url functionality without exports and class loaders.</li>
 * <li>Determine existence of a link.</li>
 * <li>Access the protocol</li>
 * <li>Access the target path</li>
 * <li>Access the content length of the underlying link</li>
 * <li>Determine if the file has been changed</li>
 * </ul>
 */
public abstract class Url {
    private final URL url;
    
    protected Url(URL url) {
        this.url = url;
    }
    
    /**
     * Converts lazily: each URL is wrapped only when the caller asks for the next element.
     */
    public static Enumeration<Url> toUrls(final Enumeration<URL> resources) {
        return new Enumeration<Url>() {
            @Override
            public boolean hasMoreElements() {
                return resources.hasMoreElements();
            }

            @Override
            public Url nextElement() {
                return toUrl(resources.nextElement());
            }
        };
    }
    
    public static Url toUrl(final URL url) {
        // A null URL gives null rather than a wrapper; otherwise an anonymous subclass is created,
        // since the class is abstract.
        return null == url ? null : new Url(url) {};
    }

    @Override
    public String toString() {
        return String.valueOf(null == getRawUrl() ? getPath() : getRawUrl());
    }
    
    @Override
    public int hashCode() {
        // Identity follows the raw URL when there is one and falls back on getPath otherwise,
        // which keeps hashCode consistent with equals.
        return null == getRawUrl() ? getPath().hashCode() : getRawUrl().hashCode();
    }

    @Override
    public boolean equals(Object another) {
        if(null != getRawUrl()) {
            return Url.class.isInstance(another) && PicoUtils.eq(getRawUrl(), Url.class.cast(another).getRawUrl());
        } else {
            return Url.class.isInstance(another) && PicoUtils.eq(getPath(), Url.class.cast(another).getPath());
        }
    }

    public URL getRawUrl() {
        return this.url;
    }
    
    public String getProtocol() {
        return null == getRawUrl() ? null : getRawUrl().getProtocol();
    }

    public boolean exists() {
        final URL url = getRawUrl();
        if (null == url) {
            return false;
        }
        // Local files are checked on disk without opening a stream; a URL that cannot be turned
        // into a URI counts as missing.
        if(url.getProtocol().equals("file")) {
            try {
                return new File(url.toURI()).exists();
            } catch (URISyntaxException ex) {
                return false;
            }
        }
        URLConnection conn;
        try {
            conn = url.openConnection();
            // Other protocols are probed by opening and closing the input stream; any IOException
            // means the resource does not exist.
            conn.getInputStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public InputStream openStream() throws IOException {
        return null == getRawUrl() ? null : getRawUrl().openStream();
    }

    public long getLastModified() throws IOException {
        final URL url = getRawUrl();
        if (null == url) {
            return 0;
        }
        if(url.getProtocol().equals("file")) {
            try {
                // File.lastModified gives 0 for a missing file, the same value returned above for
                // a null URL.
                return new File(url.toURI()).lastModified();
            } catch (URISyntaxException ex) {
                throw new IOException(ex);
            }
        }
        final URLConnection conn = url.openConnection();
        long ret = conn.getLastModified();
        return ret;
    }

    public long getContentLength() throws IOException {
        final URL url = getRawUrl();
        if (null == url) {
            return -1;
        }
        if(url.getProtocol().equals("file")) {
            try {
                return new File(url.toURI()).length();
            } catch (URISyntaxException ex) {
                throw new IOException(ex);
            }
        }
        final URLConnection conn = url.openConnection();
        // URLConnection reports -1 when the length is unknown, which matches the null-URL result
        // above.
        return conn.getContentLength();
    }

    public String getPath() {
        return null == getRawUrl() ? null : getRawUrl().getPath();
    }

}
