package com.priraro.common;

import com.priraro.common.api.Validatable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class Utils extends com.priraro.common.NanoUtils {
    public static final boolean PROPERTIES_NEW = Boolean.getBoolean( "NewStyleProperties" );

    /**
     * Splits on "_". Three parts give language, country and variant, and two give language and
     * country. Any other count passes the whole string as the language, e.g. "en_US" gives en, US.
     */
    public static Locale parseLocale( String locale )
    {
        final String[] l = simpleSplit( locale, "_" );
        if( 3 == l.length ) return new Locale( l[ 0 ], l[ 1 ], l[ 2 ] ); // language, country, variant
        else if( 2 == l.length ) return new Locale( l[ 0 ], l[ 1 ] );    // language, country
        else return new Locale( locale );
    }

    /**
     * Lists locales from most to least specific, e.g. de_CH_x, then de_CH, then de.
     */
    public static Locale[] getLocaleLookupList( Locale locale )
    {
        final ArrayList<Locale> list = new ArrayList<Locale>();
        while( null != locale )
        {
            list.add( locale );
            locale = getLessSpecificLocale( locale );
        }
        return list.toArray( new Locale[ list.size() ] );
    }

    /**
     * Returns a less specific locale.
     * <ol>
     * <li>return null for language only locales.</li>
     * <li>return language only locale from language_country.</li>
     * <li>return language_country as a less specific locale of language_country_variant.</li>
     * </ol>
     * @param locale The to-be-less-scpecific locale.
     * @return The less specific locale or <code>null</code>.
     */
    public static Locale getLessSpecificLocale( final Locale locale )
    {
        Locale res = null;
        // A country is required. A locale with a language and variant but no country yields null,
        // which ends the lookup list.
        if( !locale.getLanguage().isEmpty() && !locale.getCountry().isEmpty() )
        {
            if( !locale.getVariant().isEmpty() ) res = new Locale( locale.getLanguage(), locale.getCountry() );
            else res = new Locale( locale.getLanguage() );
        }
        return res;
    }

    /**
     * Compares two locales in text form.
     * @param locale1 String representation of the first locale or <code>null</code>
     * @param locale2 String representation of the second locale or <code>null</code>
     * @return <code>true</code> if both locales are <code>null</code> or are equal, <code>false</code> if only one of them is <code>null</code> or they are different.
     */
    public static boolean compareLocale( final String locale1, final String locale2 )
    {
        if( null == locale1 && null == locale2 ) return true;
        if( null == locale1 || null == locale2 ) return false;
        return parseLocale( locale1 ).equals( parseLocale( locale2 ) );
    }

    /**
     * Compares two locales.
     * @param locale1 first locale or <code>null</code>
     * @param locale2 String representation of the second locale or <code>null</code>
     * @return <code>true</code> if both locales are <code>null</code> or are equal, <code>false</code> if only one of them is <code>null</code> or they are different.
     */
    public static boolean compareLocale( final Locale locale1, final String locale2 )
    {
        if( null == locale1 && null == locale2 ) return true;
        if( null == locale1 || null == locale2 ) return false;
        return locale1.equals( parseLocale( locale2 ) );
    }

    /**
     * Takes an instance and asserts it's validity.
     * @param o The instance to check or anything but instance
     * of {@link Validatable} interface. The later will result in
     * no-op.
     * @throws IllegalStateException if instance {@link Validatable#isValid()}
     * predicate returns <code>false</code>.
     */
    public static void assertIsValid( Object o )
    {
        // A null argument or any non-Validatable object does nothing.
        if( Validatable.class.isInstance( o ) ) ( ( Validatable ) Validatable.class.cast( o ) ).assertIsValid();
    }

    /**
     * Only the prefix is tested, so "getaway" gives "away" and "isolate" gives "olate". Returns
     * null when there is no get/is prefix or nothing follows it. For example "isURL" gives "uRL",
     * or "URL" when PROPERTIES_NEW is set.
     */
    public static String getPropertyFromMethodName( String name )
    {
        String property;
        if( name.length() > 3 && name.startsWith( "get" ) ) property = name.substring( 3 );
        else if( name.length() > 2 && name.startsWith( "is" ) ) property = name.substring( 2 );
        else return null;

        // At this point get|is is stripped out.
        // A name already starting with a lower-case letter is kept; otherwise the first
        // character is lower-cased, except that new-style properties keep names whose
        // first two letters are capitals.
        final char first = property.charAt( 0 );
        if( !Character.isLetter( first ) || Character.isUpperCase( first ) )
        {
            if( PROPERTIES_NEW && property.length() > 1 && Character.isLetter( first ) && Character.isUpperCase( property.charAt( 1 ) ) ) return property;
            else if( property.length() > 1 ) return property.substring( 0, 1 ).toLowerCase() + property.substring( 1 );
            else return property.toLowerCase();
        }
        else return property;
    }

    /**
     * Check if 2 collections intersects.
     * @param s1 First collection to check
     * @param s2 Second collection to check
     * @return <tt>true</tt> if at least 1 object exists in both collection,
     *         </tt>false</tt> otherwise.
     */
    public static boolean intersects( Collection<?> s1, Collection<?> s2 )
    {
        if( null != s1 && null != s2 )
        {
            // Iterating the smaller collection limits the number of contains() lookups. A null on
            // either side yields false.
            Collection<?> anchor = s1.size() <= s2.size() ? s1 : s2;
            Collection<?> other = s1.size() <= s2.size() ? s2 : s1;
            for( Object o : anchor ) if( other.contains( o ) ) return true;
            return false;
        }
        else return false;
    }

    /**
     * Build a collection that has intersection between two sets.
     * @param s1 First set to check
     * @param s2 Second set to check
     * @return An intersection collection or <code>null</code> if either
     * of input parameters are <code>null</code>.
     */
    @SuppressWarnings( "unchecked" )
    public static <T> Collection<T> intersection( Collection<?> s1, Collection<?> s2 )
    {
        if( null != s1 && null != s2 )
        {
            // The same instance is returned as is, not copied into a set, so its own order and
            // duplicates remain.
            if( s1 == s2 ) return ( Collection<T> ) s1;
            // smaller set is an anchor
            Collection<?> anchor = s1.size() <= s2.size() ? s1 : s2;
            // bigger set is lookup set
            Collection<?> other = s1.size() <= s2.size() ? s2 : s1;
            // linked hash set will preserve order
            // in anchor collection and guarantee nothing
            // is duplicated.
            Collection<T> result = new LinkedHashSet<T>();
            for( Object o : anchor ) if( other.contains( o ) ) result.add( ( T ) o );
            return result;
        }
        else return null;
    }

    public static boolean containsAll( final Collection<?> coll, final Collection<?> searchFor)
    {
        // An empty coll always yields false, even for an empty searchFor. A non-empty coll with an
        // empty searchFor yields true.
        if( null != coll && null != searchFor && !coll.isEmpty() )
        {
            for( final Object o : searchFor ) if( !coll.contains( o ) ) return false;
            return true;
        }
        else return false;
    }

    /**
     * Read the full contents of the resource available on the URL location
     *
     * @param url The location of the resource
     * @return The read data, or null if the url is null
     * @throws IOException If the resource is not available for reading or
     *                     there was an error while reading it.
     */
    public static String readCompletely( final URL url )
        throws IOException
    {
        if( null == url ) return null;
        // The stream opened here is closed in finally, even when reading throws.
        final InputStream is = url.openStream();
        try
        {
            return readCompletely( is );
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Read the full contents of the given input stream.
     * <p/>
     * The stream is not closed by this method, therefore the caller can still read
     * more data from it.
     *
     * @param is The stream with the data to read
     * @return The read data, never null
     * @throws IOException If the stream is not available for reading or
     *                     there was an error while reading it.
     */
    public static String readCompletely( final InputStream is )
        throws IOException
    {
        final ByteArrayOutputStream bais = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int len;
        while( -1 != ( len = is.read( chunk ) ) )
        {
            bais.write( chunk, 0, len );
        }
        // Bytes are decoded with the platform default charset.
        return bais.toString();
    }

    /**
     * Read a chunk of data from the given stream. If the length is less than zero, all data from
     * the current point to the end will be read, otherwise no more than {@code messageDataLimit} bytes
     * is read. Note that less than that can be read in some cases (i.e. only 3 bytes remain in the
     * stream). It is up to the caller to check the actual amount read.
     *
     * @param is               The stream with the data to read
     * @param messageDataLimit The length of data to read in bytes. If this is less than zero, all data
     *                         is read from the stream. If zero, no data is read from the stream, and
     *                         an empty string is returned.
     * @return The read data, never null
     * @throws IOException If the stream is not available for reading or
     *                     there was an error while reading it.
     */
    public static String readPartially( final InputStream is, final int messageDataLimit )
            throws IOException
    {
        if( messageDataLimit < 0 ) return readCompletely( is );
        else
        {
            final ByteArrayOutputStream bais = new ByteArrayOutputStream();
            // This is a single read, so fewer than messageDataLimit bytes may come back while more
            // remain. A limit of zero reads nothing and returns "".
            byte[] chunk = new byte[messageDataLimit];
            int len = is.read( chunk );
            if( len > 0 ) bais.write( chunk, 0, len );
            return bais.toString();
        }
    }



    /**
     * Read all resource file lines while ignoring empty (consisting of whitespace characters) and
     * comment (starting with '#' char) lines.
     *
     * @param is input stream of a resource.
     * @param result (optional) list of strings to add read lines to. You can pass {@code null}.
     * @return Number of read lines, comment lines are NOT taken into account.
     * @throws java.io.IOException In case of read errors.
     */
    public static int readAllResourceLines( final List<String> result, final InputStream is ) throws IOException
    {
        // Decodes with the default charset. The reader is not closed, so the caller's stream stays
        // open.
        final InputStreamReader isr = new InputStreamReader( is );
        final BufferedReader reader = new BufferedReader( isr );
        String line;
        int lines = 0;
        while( null != ( line = reader.readLine() ) )
        {
            line = line.trim();
            if( !line.isEmpty() && !line.startsWith( "#" ) )
            {
                lines++;
                if( null != result ) result.add( line );
            }
        }
        return lines;
    }


    public static String join( Iterable<? extends CharSequence> s, String delimiter )
    {
        final Iterator<? extends CharSequence> iter = s.iterator();
        // An empty iterable gives "". A single element gives no delimiter.
        if( !iter.hasNext() ) return "";
        final StringBuilder buffer = new StringBuilder( iter.next() );
        while( iter.hasNext() ) buffer.append( delimiter ).append( iter.next() );
        return buffer.toString();
    }

    public static String toUrl( String protocol, String host, String port, String context, String path )
    {
        StringBuilder sb = new StringBuilder(  );
        if ( null != protocol ) {
            sb.append( protocol );
            if( !protocol.endsWith( "://" ) ) sb.append( "://" );
        }
        if ( null != host ) sb.append( host );
        if ( null != port ){
            sb.append( ":" ).append( port );
        }
        String end = "";
        if ( null != context ) {
            if( !context.startsWith( "/" ) ) sb.append( "/" ); 
            sb.append( context );
            end = context.substring(context.length() - 1);
        }
        if ( null != path ) {
            // Keeps exactly one slash between context and path. One is added when neither side has
            // it and dropped when both do.
            if( !end.equals("/") && !path.startsWith( "/" ) ) sb.append( "/" );
            else if( end.equals("/") && path.startsWith( "/" ) ) path = path.substring( 1 );
            sb.append( path );
        }
        return sb.toString();
    }

    public static void parseUrl( String url,
                                 SimpleReferenceWriteable<String> protocolRef,
                                 SimpleReferenceWriteable<String> hostRef,
                                 SimpleReferenceWriteable<String> portRef,
                                 SimpleReferenceWriteable<String> contextRef,
                                 SimpleReferenceWriteable<String> pathRef )
    {
        // Without "//", an input like "host:8080/x" would parse "host" as the scheme. The prefix
        // makes it parse as the host and port.
        if( !url.contains( "//" ) ) url = "//" + url;
        final URI uri = URI.create( url );
        if( null != protocolRef ) protocolRef.set( uri.getScheme() );
        if( null != hostRef ) hostRef.set( uri.getHost() );
        if( null != portRef )
        {
            // getPort returns -1 when no port is given, which is reported as null.
            if( uri.getPort() <= 0 ) portRef.set( null );
            else portRef.set( String.valueOf( uri.getPort() ) );
        }
        if( null != contextRef || null != pathRef )
        {
            String path = uri.getPath();
            // Both context and path become null when the URI has no path.
            if( null == path )
            {
                if( null != contextRef ) contextRef.set( null );
                if( null != pathRef ) pathRef.set( null );
            }
            else
            {
                // strip leading / if any (empty context is OK if only path is given)
                if( path.startsWith( "/" ) ) path = path.substring( 1 );
                // The first segment becomes the context with "/" prepended, and an empty one
                // becomes null. The remaining segments are rejoined with "/" as the path.
                final String[] split = simpleSplit( path, "/" );
                if( null != contextRef )
                {
                    // map "" to null, prepend "/" otherwise
                    if( split[0].isEmpty() ) split[0] = null;
                    else split[0] = "/" + split[0];
                    contextRef.set( split[0] );
                }
                if( null != pathRef )
                {
                    if( split.length > 1 )
                    {
                        String p = "";
                        for( int i = 1; i < split.length; i++ )
                        {
                            p += "/" + split[i];
                        }
                        pathRef.set( p );
                    }
                    else pathRef.set( null );
                }
            }
        }
    }

}
