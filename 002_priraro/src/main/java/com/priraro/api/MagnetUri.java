package com.priraro.api;

import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.inject.Contract;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Uniform Resource Locator as used in Magnet platform and backend. Example:
 * <p/>
 * magnet:/*&frasl;City:testGlobalTest:1
 */
@Contract
@SuppressWarnings( { "unused", "WeakerAccess" })
public final class MagnetUri implements Serializable
{
    /**
     * Magnet URI scheme.
     */
    public static final String MAGNET_URI_SCHEME = "magnet";
    private static final String MAGNET_URI_TEST = MAGNET_URI_SCHEME + ":/";
    private static final String WILDCARD = "*";
    private static final String ID_SEP = ":";
    // A character class matching any single ':', '/' or '?'.
    private static final String MAGNET_PATTERN = "[" + ID_SEP + "/?]";
    private static final Pattern MAGNET_REGEXP = Pattern.compile(MAGNET_PATTERN);

    /**
     * Wildcard Magnet URI defined for wildcard search.
     */
    public static final MagnetUri ANY = MagnetUri.create(WILDCARD, WILDCARD, WILDCARD, WILDCARD);

    /**
     * Returns a new URI based on the string. URI can be 'physical' or 'wildcard'.
     *
     * @param uriString string representation of query URI.
     * @return new <code>MagnetUri</code>; all parts are wildcards if the supplied string is blank.
     */
    public static MagnetUri create(String uriString)
    {
        try {
            return new MagnetUri(uriString);
        } catch (URISyntaxException e) {
            // Only the exception type changes; an invalid part count surfaces as
            // PlatformRuntimeException.
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Constructor. Fully-qualified URI. Wild card chars are represented by asterisks.
     *
     * @param serviceName name of remote service.
     * @param entityType  URI entity type.
     * @param domain      user namespace domain.
     * @param id          unique id, or ?query=value strings.
     * @return a new Magnet URI.
     */
    public static MagnetUri create(String serviceName, String entityType, String domain, String id)
    {
        return new MagnetUri(serviceName, entityType, domain, id);
    }

    /**
     * The Magnet URI spec specifies a ':'-separated ID.
     * This method creates a URI from the service name and parts.
     *
     * @param serviceName name, or null.
     * @param id          id, or null.
     * @return a new object, or null if both args are null.
     */
    public static MagnetUri create(String serviceName, String id)
    {
        // Only id null gives a URI holding just the service, with the other fields as wildcards.
        if (null == serviceName && null == id) {
            return null;
        } else if (id == null) {
            return new MagnetUri(serviceName, null, null, null);
        }
        // A single part is a bare id, with type and domain left as wildcards. Three parts with a
        // non-empty last part are type:domain:id, so "type:dom:42" fills all three. Any other
        // shape throws IllegalArgumentException.
        String[] idParts = PicoUtils.simpleSplit(id, ID_SEP);

        if (1 == idParts.length) {
            return new MagnetUri(serviceName, WILDCARD, WILDCARD, idParts[0]);
        } else if (idParts.length == 3 && !idParts[2].isEmpty()) {
            return new MagnetUri(serviceName, idParts[0], idParts[1], idParts[2]);
        } else {
            throw new IllegalArgumentException("id='" + id + "'");
        }
    }

    /**
     * Requires the URL whose path portion contains two segments:
     * the collection and the id: /some/dir/collection/id.
     *
     * @param url URL whose last two path segments are the collection and the id.
     * @return a new object, or null if the URL is null.
     */
    public static MagnetUri create(URL url)
    {
        MagnetUri uri = null;

        if (url != null) {
            String path = url.getPath();
            // For "/some/dir/coll/42", id is "42" and collection is "coll". For "/42" the
            // collection is empty and ends up null. The path must contain a '/': with none,
            // lastSlash is -1 and substring(0, -1) throws. The id is then split on ':' by
            // create(String, String).
            int lastSlash = path.lastIndexOf("/");
            String id = path.substring(lastSlash + 1, path.length());
            int previousSlash = path.lastIndexOf("/", lastSlash - 1);
            String collection = path.substring(previousSlash + 1, lastSlash);
            uri = MagnetUri.create(collection, id);
        }
        return uri;
    }

    /**
     * Converts a URI to a MagnetUri.
     *
     * @param uri URI to convert.
     * @return new URI derived from the supplied URI.
     * @throws URISyntaxException if the URI has an invalid number of parts.
     */
    public static MagnetUri create(URI uri)
        throws URISyntaxException
    {
        return new MagnetUri(uri.toString());
    }

    /**
     * Replicates a MagnetUri.
     *
     * @param val Magnet URI to copy.
     * @return copy of original URI.
     */
    public static MagnetUri copy(MagnetUri val)
    {
        try {
            // The copy goes through the string form, so its fields are decoded again and its query
            // array is a new one.
            return MagnetUri.create(val.getUri());

        } catch (URISyntaxException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Constructor. Fully-qualified URI. Wild card chars are represented by asterisks.
     *
     * @param serviceName name of remote service.
     * @param entityType  URI entity type.
     * @param domain      user namespace domain.
     * @param id          unique id.
     */
    private MagnetUri(String serviceName, String entityType, String domain, String id)
    {
        init(serviceName, entityType, domain, id);
    }

    /**
     * Constructor. From a magnet uri string, either "magnet:/..." or its
     * service/type:domain:id form (domain may be omitted).
     *
     * @param uriString string representation of query URI.
     */
    private MagnetUri(String uriString)
        throws URISyntaxException
    {
        // Null, blank or "*" leaves all fields null, the same as ANY.
        if ((uriString == null) || (uriString.trim().length() == 0)
            || uriString.equals(WILDCARD)) {
            // Nulls for wildcard values are assumed
            init(null, null, null, null);
        } else {
            // Splits on ':', '/' and '?' with a limit of 6, so only the full form keeps a trailing
            // "?..." inside its last part. For example, "magnet:/svc/type:dom:42?a=b" gives
            // "magnet", "" (between ':' and '/'), "svc", "type", "dom" and "42?a=b". In the short
            // forms a '?' still counts as a separator, so "svc/type:dom:42?a=b" yields 5 parts and
            // throws.
            String[] uriParts = MAGNET_REGEXP.split(uriString.subSequence(0, uriString.length()), 6);

            if (6 == uriParts.length) {
                // Valid magnet file entity uri: magnet:/serviceName/entityType:domain:id
                init(uriParts[2], uriParts[3], uriParts[4], uriParts[5]);
            } else if (4 == uriParts.length) {
                // serviceName/entityType:domain:id
                init(uriParts[0], uriParts[1], uriParts[2], uriParts[3]);
            } else if (3 == uriParts.length) {
                // serviceName/entityType:id
                init(uriParts[0], uriParts[1], WILDCARD, uriParts[2]);
            } else {
                // Invalid magnet file entity uri, report exception
                throw new URISyntaxException(uriString, "Invalid number of parts (" + uriParts.length + ")");
            }
        }
    }

    /**
     * Convenience method. Initialization helper
     *
     * @param serviceName database or cloud service type. May be null.
     * @param entityType  aka "Entity type (or Kind)", aka "collection". May be null.
     * @param domain      may be null.
     * @param query       aka id, may be null.
     */
    private void init(String serviceName, String entityType, String domain, String query)
    {
        // Blank, "*", "%" and "null" are all stored as null, so getters return null for every
        // wildcard spelling.
        this.serviceName = wildcardDecode(serviceName);
        this.entityType = wildcardDecode(entityType);
        this.domain = wildcardDecode(domain);

        // Without '=', the whole string is taken as a plain id and the query is cleared, even when
        // it contains '?'.
        if (null != query && !query.contains("=")) {
            this.id = wildcardDecode(query);
            this.query = null;
            return;
        }

        if (null != query) {
            String[] pairs;

            if (query.contains("?")) {
                final String[] idAndQuery = query.split("\\?", 2);
                this.id = wildcardDecode(idAndQuery[0]);
                pairs = idAndQuery[1].split("[&=]");
            } else {
                // There is no id prefix here; id stays null unless an "id" pair sets it.
                pairs = query.split("[&=]");
            }

            // String.split drops trailing empty strings, so a query made only of '=' and '&' (e.g.
            // "abc?=") yields no pairs. Both id and query then become null, including the id read
            // before '?'.
            if (0 == pairs.length) {
                // ?query=
                this.id = null;
                this.query = null;

            } else if (1 == pairs.length) {
                // ?query=value
                final String value = wildcardDecode(pairs[0]);

                // A single token is wildcard-decoded, not URL-decoded. "x?42=" gives id "42" with
                // query {"id","42"}, while "x?id=" or "x?*=" gives id null with query {"id","*"}.
                if ("id".equalsIgnoreCase(value)) {
                    // ?query=id
                    this.id = null;
                    this.query = new String[] { "id", WILDCARD };
                } else {
                    this.id = value;
                    this.query = new String[] { "id", wildcardEncode(value) };
                }
            } else {
                String name;
                String value;

                // Pairs alternate names and values. Values are URL-decoded in place only after the
                // split on '&' and '=', so an encoded "%3D" or "%26" survives inside a value;
                // QueryBuilder.encodeIfNeeded relies on this. Names are not decoded. An odd count
                // leaves the last name with a null value, and with several "id" names the last one
                // sets the id.
                for (int i = 0; i < pairs.length; i += 2) {
                    name = pairs[i];
                    value = null;

                    if (i + 1 < pairs.length) {
                        value = urlDecode(pairs[i + 1]);
                        pairs[i + 1] = value;
                    }

                    if ("id".equalsIgnoreCase(name)) {
                        this.id = wildcardDecode(value);
                    }
                }
                this.query = pairs;
            }
        }
    }

    /**
     * Returns service collection name for a Magnet URI, or null if this
     * a wildcard Magnet URI (where collection name was specified as any).
     *
     * @return service collection name of uri.
     */
    public String getCollectionName()
    {
        return serviceName;
    }

    /**
     * Returns entity type(kind) for a Magnet URI, or null if this
     * a wildcard Magnet URI (where entity type was specified as any).
     *
     * @return entity type of uri
     */
    public String getEntityType()
    {
        return entityType;
    }

    /**
     * Domain for a Magnet URI, or null if this a wildcard Magnet URI
     * (where domain was specified as any).
     *
     * @return domain of uri
     */
    public String getDomain()
    {
        return domain;
    }

    /**
     * id of a Magnet URI, or null if this a wildcard Magnet URI
     * (where id was specified as any).
     * For a query, see also <code>getQueryPairs()</code>.
     *
     * @return id of uri
     */
    public String getId()
    {
        return id;
    }

    /**
     * Extracts a classic URI path from this magnet URI,
     * if one is defined; ignores query tokens.
     *
     * @return path, or null.
     */
    public String getPath()
    {
        // For example, "magnet:/svc/type:dom:42?id=42" gives "/svc/type:dom:42". The scheme is
        // followed by '/', so the URI is hierarchical and has a path.
        return this.getUri().getPath();
    }

    /**
     * Returns the URI representation of the Magnet URI.
     *
     * @return a URI instance.
     */
    public URI getUri()
    {
        // A field the URI parser rejects, such as one containing a space, makes buildUri throw. It
        // is rethrown unchecked here, so toString and getPath throw as well.
        try {
            return this.buildUri();
        } catch (URISyntaxException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Returns the URL representation of the Magnet URI.
     *
     * @param baseUrl URL the Magnet URI parts are appended to.
     * @return a URL instance.
     */
    public URL getUrl(URL baseUrl)
    {
        try {
            return this.buildUrl(baseUrl);
        } catch (MalformedURLException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Returns query pairs of this Magnet URI.
     * The values loaded from the URI are URL-decoded.
     *
     * @return query pairs of Magnet URI.
     */
    public String[] getQueryPairs()
    {
        return query;
    }

    /**
     * Returns full URI string.
     */
    public String toString()
    {
        return this.getUri().toString();
    }

    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same four fields as equals and leaves the query out, so equal URIs hash alike.
        result = prime * result + ((serviceName == null) ? 0 : serviceName.hashCode());
        result = prime * result + ((domain == null) ? 0 : domain.hashCode());
        result = prime * result + ((entityType == null) ? 0 : entityType.hashCode());
        result = prime * result + ((id == null || id.equals(WILDCARD)) ? 0 : id.hashCode());
        return result;
    }

    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }

        // Accepts a MagnetUri, a URI or a magnet string. Query pairs are not compared, so URIs
        // that differ only in their query are equal.
        final MagnetUri other = toMagnetUri(obj);

        if (other == null) {
            return false;
        } else if (!PicoUtils.eq(getId(), other.getId())) {
            return false;
        } else if (!PicoUtils.eq(getDomain(), other.getDomain())) {
            return false;
        } else if (!PicoUtils.eq(getEntityType(), other.getEntityType())) {
            return false;
        } else if (!PicoUtils.eq(getCollectionName(), other.getCollectionName())) {
            return false;
        }
        return true;
    }

    /**
     * @param object MagnetUri, URI, or string representation of magnet URI.
     * @return true if the parameter URI has the same address when attributes are wiled carded.
     */
    public boolean matches(Object object)
    {
        // An argument that is null or cannot be converted matches everything, whereas equals
        // treats the same input as unequal.
        final MagnetUri uri = toMagnetUri(object);
        if (uri == null) {
            return true;
        }

        if (!attributeMatches(id, uri.getId())) {
            return false;
        } else if (!attributeMatches(domain, uri.getDomain())) {
            return false;
        } else if (!attributeMatches(entityType, uri.getEntityType())) {
            return false;
        } else if (!attributeMatches(serviceName, uri.getCollectionName())) {
            return false;
        }
        return true;
    }

    /**
     * Indicates whether this is magnet URI is "physical";
     * i.e. no part uses wildcard characters.
     *
     * @return true if all components are explicit.
     */
    public boolean isPhysical()
    {
        // Every field must be non-null, non-blank and not "*", so a URI with any wildcard part is
        // not physical.
        return ((serviceName != null)
            && (serviceName.trim().length() > 0)
            && !serviceName.trim().equals(WILDCARD)
            && (entityType != null)
            && (entityType.trim().length() > 0)
            && !entityType.trim().equals(WILDCARD) && (domain != null)
            && (domain.trim().length() > 0) && !domain.trim().equals(WILDCARD)
            && (id != null) && (id.trim().length() > 0) && !id.trim().equals(WILDCARD));
    }

    public static boolean isMagnetUri(String contentText)
    {
        // This is a case-sensitive prefix test on "magnet:/"; a null argument throws
        // NullPointerException.
        return contentText.startsWith(MAGNET_URI_TEST);
    }

    private URI buildUri()
        throws URISyntaxException
    {
        final StringBuilder uri = new StringBuilder(MAGNET_URI_SCHEME);

        uri.append(":/").append(wildcardEncode(serviceName));
        uri.append("/").append(wildcardEncode(entityType));
        uri.append(ID_SEP).append(wildcardEncode(domain));

        if (null != id) {
            uri.append(ID_SEP).append(wildcardEncode(id));
        }

        if (null == query) {
            if (null == id) {
                // With neither id nor query, ":*" is appended so the string keeps the
                // type:domain:id shape and re-parses into 6 parts. With a query and no id nothing
                // is appended, and "magnet:/svc/type:dom?id=*" still gives 6 parts because '?' is
                // itself a separator.
                uri.append(ID_SEP).append(WILDCARD);
            }
        } else {
            uri.append("?");

            for (int i = 0; i < query.length; i += 2) {
                if (i > 0) {
                    uri.append("&");
                }
                uri.append(query[i]);

                if (i + 1 < query.length) {
                    // Values are URL-encoded to mirror the decoding in init; names are written as
                    // stored.
                    uri.append("=").append(urlEncode(query[i + 1]));
                }
            }
        }
        return new URI(uri.toString());
    }

    private URL buildUrl(URL baseUrl)
        throws MalformedURLException
    {
        String s;
        final String baseStr = baseUrl.toString();
        final StringBuilder builder = new StringBuilder(baseStr);

        if (!baseStr.endsWith("/")) {
            builder.append("/");
        }
        s = getCollectionName();
        builder.append(s == null ? WILDCARD : s);
        builder.append("/");
        s = getEntityType();
        builder.append(s == null ? WILDCARD : s);
        builder.append(":");
        s = getDomain();
        builder.append(s == null ? WILDCARD : s);
        builder.append(":");
        s = getId();
        builder.append(s == null ? WILDCARD : s);

        return new URL(builder.toString());
    }

    private static String urlEncode(String s)
    {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    private static String urlDecode(String s)
    {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * This method resolves an attribute value when loading the URI.
     *
     * @param val attribute value.
     * @return null if the value is blank or a wildcard;
     *         the trimmed value otherwise.
     */
    private static String wildcardDecode(String val)
    {
        if (null == val) {
            return val;
        }

        val = val.trim();

        if (val.equals("") || val.equals(WILDCARD) || val.equals("%")
            || val.equals("null")) {
            return null;
        }
        return val;
    }

    /**
     * This method resolves a null value into a star.
     *
     * @param value source value for an attribute.
     * @return <code>*</code> if the passed value is null;
     *         original otherwise.
     */
    private static String wildcardEncode(String value)
    {
        return value == null ? WILDCARD : value;
    }

    /**
     * This method determines if the queryMagnetUri attribute has the
     * same value as the one defined for this magnetUri.
     * If this magnetUri has a null value, it is treated as a search any.
     *
     * @param value attribute value of this magnetUri
     * @param query attribute value of the other magnetUri
     * @return true if either value is null or a wildcard, or one matches the other.
     */
    boolean attributeMatches(String value, String query)
    {
        // A null on either side acts as "any", so null fields match every value.
        if (value == null && query == null) {
            return true;
        } else if (value == null || query == null) {
            return true;
        }

        // toss out all wildcards
        if (value.equals(WILDCARD) || query.equals(WILDCARD)) {
            return true;
        }

        // either value may be a pattern for the other
        return value.matches(query) || query.matches(value);
    }

    private MagnetUri toMagnetUri(Object o)
    {
        MagnetUri uri = null;

        if (o == null) {
            return uri;
        }

        if (o instanceof MagnetUri) {
            uri = (MagnetUri)o;
        } else if (o instanceof URI) {
            try {
                uri = MagnetUri.create((URI)o);
            } catch (URISyntaxException e) {
                uri = null;
            }
        } else if (o instanceof String) {
            try {
                uri = new MagnetUri((String)o);
            } catch (URISyntaxException e) {
                uri = null;
            }
        }
        return uri;
    }

    /**
     * Services can create a Query builder to construct the remainder of the
     * query if there are multiple query
     * parameters needed.
     *
     */
    public static final class QueryBuilder
    {
        private String service;
        private String type;
        private String domain;
        private boolean firstParam = true;

        /**
         * Internal use only, created by calling MagnetUri getBuilder.
         *
         * @param serviceQuery User supplied service name.
         * @param typeQuery    User supplied entity type name.
         * @param domainQuery  User supplied domain name.
         * @param idQuery      User supplied id.
         */
        private QueryBuilder(String serviceQuery, String typeQuery,
                             String domainQuery, String idQuery)
        {
            service = serviceQuery;
            type = typeQuery;
            domain = domainQuery;
            // queryString is already initialized here because field initializers run before the
            // constructor body, whatever their position in the class. The id is written unencoded,
            // and firstParam is cleared so the next parameter is preceded by '&'.
            queryString.append("id").append("=").append(idQuery);
            firstParam = false;
        }

        /**
         * Internal use only, created by calling MagnetUri getBuilder.
         *
         * @param serviceQuery User supplied service name.
         * @param typeQuery    User supplied entity type name.
         * @param domainQuery  User supplied domain name.
         */
        private QueryBuilder(String serviceQuery, String typeQuery,
                             String domainQuery)
        {
            service = serviceQuery;
            type = typeQuery;
            domain = domainQuery;
        }

        /**
         * Adds a '&' before every parameter but the first.
         */
        private void checkSeparator()
        {
            if (!firstParam) {
                queryString.append("&");
            } else {
                firstParam = false;
            }
        }

        /**
         * If it contains a ampersand or equals sign, treat it as if it contained
         * control characters like spaces for URL encoding.
         *
         * @param value query value.
         * @return Value is different if an '=' or '&' was detected.
         */
        private String encodeIfNeeded(String value)
        {
            // Only '&' and '=' need encoding because init splits the raw query on them before
            // URL-decoding values; "b=c" becomes "b%3Dc" and reads back as "b=c".
            if (value.contains("&") || value.contains("=")) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported
                    throw new AssertionError(e);
                }
            }
            return value;
        }

        /**
         * Adds a query parameter to the end of the query.  For example, it may
         * be called like so.
         * <p/>
         * <pre>
         * getBuilder(...).addQueryParam(&quot;location.lat&quot;,&quot;23&quot;).addQueryParam(&quot;location.long&quot;,&quot;-34&quot;).build();
         * </pre>
         *
         * @param attrName       match this attribute.
         * @param attrExpression expression to use for the query.
         * @return the same builder object for continuous API.
         */
        public QueryBuilder addQueryParam(String attrName, String attrExpression)
        {
            // internal encode method.
            attrExpression = encodeIfNeeded(attrExpression);
            checkSeparator();
            queryString.append(attrName).append("=").append(attrExpression);
            return this;
        }

        /**
         * Creates a Magnet URI from the collected query.
         *
         * @return a new Magnet URI.
         * @throws URISyntaxException if there is a syntax error in the uri.
         */
        public MagnetUri build()
            throws URISyntaxException
        {
            // The collected string is passed as the id argument. Because it contains '=', init
            // parses it as a query: "id=42&a=b%3Dc" gives id "42" and pairs {"id","42","a","b=c"}.
            // With no parameters at all, the empty string leaves both id and query null.
            return MagnetUri.create(service, type, domain, queryString.toString());
        }

        // for query
        StringBuilder queryString = new StringBuilder();
    }

    /**
     * Builder used to create a more complex URI interface.
     *
     * @param serviceQuery User supplied service name.
     * @param typeQuery    User supplied entity type name.
     * @param domainQuery  User supplied domain name.
     * @param idQuery      User supplied id.
     * @return new query builder.
     */
    public static QueryBuilder getBuilder(String serviceQuery, String typeQuery,
                                          String domainQuery, String idQuery)
    {
        return new QueryBuilder(serviceQuery, typeQuery, domainQuery, idQuery);
    }

    /**
     * Builder used to create a more complex URI interface.
     *
     * @param serviceQuery User supplied service name.
     * @param typeQuery    User supplied entity type name.
     * @param domainQuery  User supplied domain name.
     * @return new query builder.
     */
    public static QueryBuilder getBuilder(String serviceQuery, String typeQuery,
                                          String domainQuery)
    {
        return new QueryBuilder(serviceQuery, typeQuery, domainQuery);
    }

    /**
     * @return entity type, domain and, if set, id of the magnet uri.
     */
    public String getTail()
    {
        final StringBuilder result = new StringBuilder();

        result.append(wildcardEncode(entityType));
        result.append(":").append(wildcardEncode(domain));

        // Unlike buildUri, a null id adds nothing, so the tail is just "type:dom".
        if (null != id) {
            result.append(":").append(wildcardEncode(id));
        }
        return result.toString();
    }

    /** Storage location. */
    private String serviceName;
    /** Folder, Group, Type. */
    private String entityType;
    /** The Domain. */
    private String domain;
    /** The id or primary key specified by the query. */
    private String id;
    /** The parsed query. */
    private String[] query;
}
