/*
 * Stores named attribute values in an insertion-ordered map that an optional schema can govern,
 * supplying per-name types, defaults, string conversion and copy rules. Every write goes through
 * setAttribute. It rejects the write when the container is read-only or the key is null, turns a
 * mismatched String into the schema's type, and raises the modified flag only when the stored
 * value changes. Reads fall back to schema defaults, and unknown names are rejected when the
 * schema is not dynamic. compareTo lists per-key differences, and equals relies on it. match
 * checks a filter URI's regex pairs first and then an AND of operator expressions.
 */
package com.priraro.attributes.common;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeContainer;
import com.priraro.attributes.api.AttributeContainerWriteable;
import com.priraro.attributes.api.AttributeDifference;
import com.priraro.attributes.api.AttributeExpression;
import com.priraro.attributes.api.AttributeMatch;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.attributes.api.ComparisonOperator;
import com.priraro.attributes.api.Data;
import com.priraro.common.PicoUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A container for attributes that can be typed via an {@link AttributeSchema}.  This container provides
 * the ability to lock it from being modified in any way.
 *
 *
 */
public class CoreAttributeContainer implements AttributeContainerWriteable, Serializable{
    private static final long serialVersionUID = 4680104721504741517L;


    /** Attribute Map **/
    protected final Map<String, Object> attributes = new LinkedHashMap<>();
    /** If you want a typed or strictly attributes container, use this **/
    protected transient AttributeSchema schema;
    /**
     * Set only by setReadOnly, and this class has no way to clear it. assertNotReadOnly checks it
     * before attribute writes, setModified and setAttributeSchema, but setSchema, setSparse and
     * setForUpdate ignore it.
     */
    private boolean isReadOnly = false;
    /**
     * Dirty flag. It is raised when setAttribute stores a value that PicoUtils.eq finds different
     * from the old one, or when clearAttribute removes a non-null value. It is lowered only
     * through setModified(false).
     */
    private boolean isModified = false;
    private boolean isSparse;
    /**
     * While true, assertIsValid tolerates required attributes that are absent from the map, but it
     * still rejects required attributes stored as null.
     */
    private boolean isForUpdate = false;


    /**
     * Create an empty untyped container
     */
    public CoreAttributeContainer() {
    }

    /**
     * Create an empty container with schema
     */
    public CoreAttributeContainer(AttributeSchema schema) {
        setAttributeSchema(schema);
    }

    /**
     * Create an attributes container from another, copying the attributes
     *
     * @param another source for attibutes (must not ever be null)
     */
    public CoreAttributeContainer(AttributeContainer another) {
        // Values pass through setAttribute rather than copy, so the new container holds the same
        // value objects, after any String conversion under the schema. The source's read-only,
        // sparse and update flags are not carried over.
        this(another.getAttributeSchema());

        for (final Map.Entry<String, Object> entry : another.getAttributes().entrySet()) {
            setAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Entries are applied in the map's iteration order through setAttribute, so the same
     * conversion and validation apply. A null map fails with a NullPointerException at entrySet.
     */
    public CoreAttributeContainer(AttributeSchema schema, Map<String, Object> attributes) {
        this(schema);
        for (Map.Entry<String,Object> entry:attributes.entrySet()) {
            setAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Override if necessary
     */
    @Override
    public int hashCode() {
        // The hash depends only on the stored attribute map, not on the schema or on any of the
        // flags.
        return attributes.hashCode();
    }

    /**
     * Override if necessary
     */
    @Override
    public boolean equals(Object another) {
        // Any CoreAttributeContainer or subclass can be equal; null and other types give false.
        // Equality means compareTo reports no difference, so a key mapped to null counts the same
        // as an absent key.
        if (!CoreAttributeContainer.class.isInstance(another)) {
            return false;
        }
        return compareTo(CoreAttributeContainer.class.cast(another)).isEmpty();
    }

    /**
     * A missing or null value falls through to the schema default, because no caller default is
     * supplied.
     */
    protected <V> V get(String key) {
        return (V) get(key, null);
    }

    /**
     * Put a copy of the value as the attribute.
     * @param attrKey attribute name
     * @param value attribute value (must be serializable)
     */
    protected void _put(String attrKey, Object value) {
        // The stored object comes from copy, so a later change to a caller's byte array or Date
        // does not reach the container.
        setAttribute(attrKey, copy(attrKey, value));
    }

    /**
     * A missing key and a key stored as null are treated alike. A non-null caller default wins
     * over the schema default. The unchecked cast means a wrong V only fails later, as a
     * ClassCastException at the caller.
     */
    protected <V> V get(String key, V defaultVal) {
        final Object t = attributes.get(key);
        if (null == t) {
            if (defaultVal != null) {
              return defaultVal;
            }
            return getDefaultFromSchema(key);
        }
        return (V) t;
    }

    /**
     * With no schema this returns null. With a schema it returns the type's default, or for an
     * unknown name it lets assertIsDynamic throw on a non-dynamic schema before returning null.
     */
    private <V> V getDefaultFromSchema(String key) {
        if(null != schema) {
            final AttributeType<V> attrType = (AttributeType<V>) schema.getTypeForAttributeName(key);
            if(null != attrType) {
                return attrType.getDefaultValue();
            } else {
                assertIsDynamic(key);
            }
        }
        return null;
    }

    /**
     * Passes when there is no schema, the schema is dynamic, the name has an exact type, or the
     * name equals a schema key ignoring case (for example "Name" against "name"). Anything else
     * gets an IllegalArgumentException naming the schema type.
     */
    protected void assertIsDynamic(String key) {
        // need to check for match case insensitively
        if((null != schema) && !schema.isDynamic()) {
            final AttributeType<?> attributeType = schema.getTypeForAttributeName(key);
            if (null == attributeType) {
                for (String k : schema.getSchemaMap().keySet() ) {
                    if (key.equalsIgnoreCase(k)){
                        return;
                    }
                }
                throw new IllegalArgumentException("Undefined attribute '" + key + "' in " + schema.getType());
            }
        }
    }

    /**
     * Unlike getValueAsString, this uses plain toString and ignores the schema converter. It does,
     * however, still fall back to schema defaults through get.
     */
    protected String getString(String key) {
        final Object val = get(key, null);
        if (null == val) {
            return null;
        }
        return val.toString();
    }

    /**
     * Same behaviour as _put but public: the value is copied by the rules in copy before
     * setAttribute stores it.
     */
    public void setAttributeCopy(String key, Object value) {
        setAttribute(key, copy(key, value));
    }

    @Override
    public void setAttribute(String key, Object value) {
        // Validation runs first, so a read-only container or a null key is rejected before the map
        // changes.
        storeValidation(key, value);
        Object valueToPut = value;
        if (schema != null) {
            final AttributeType<?> attrType = schema.getTypeForAttributeName(key);
            if (attrType != null) {
                final Class<?> actualClass = attrType.getActualClass();
                // Conversion happens only for a String that is not already an instance of the
                // type's class. For example, "42" for an Integer-typed name goes through the
                // converter's valueOf. Non-string values, nulls and names without a type are
                // stored unchanged.
                if (null != actualClass &&  !actualClass.isInstance(value) && value instanceof String) {
                    valueToPut = attrType.getValueConverter().valueOf((String)value);
                }
            }
        }

        final Object oldVal = attributes.put(key, valueToPut);
        // Storing a value equal to the old one leaves the modified flag as it was.
        if (!PicoUtils.eq(oldVal, valueToPut)) {
            setModified();
        }
    }

    @Override
    public void clearAttribute(String key) {
        // A null value is passed only so the same read-only and null-key checks run. Removing an
        // absent key, or one stored as null, does not mark the container modified.
        storeValidation(key, null);
        final Object oldVal = attributes.remove(key);
        if (null != oldVal) {
            setModified();
        }
    }

    public void setAll(Map<?, Object> props) {
        // Keys are turned into names with toString, so a null key throws a NullPointerException
        // here before storeValidation can reject it. A failure partway leaves the earlier entries
        // applied.
        for (final Map.Entry<?, Object> entry : props.entrySet()) {
            setAttribute(entry.getKey().toString(), entry.getValue());
        }
    }

    /**
     * Check if the property can be set and reject it if it can't.
     *
     * @param key the key that would be set
     * @param value the value
     */
    protected void storeValidation(String key, Object value) {
        // Subclasses that override this hook run on every setAttribute and clearAttribute call,
        // before the map is touched.
        assertNotReadOnly();
        if (null == key) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public boolean isValid() {
        // Only IllegalStateException becomes false. Any other exception from assertIsValid still
        // propagates.
        try {
            assertIsValid();
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }


    @Override
    public void setSchema(AttributeSchema newSchema) {
        // Unlike setAttributeSchema, this does not call assertNotReadOnly, so it replaces the
        // schema even on a read-only container.
        this.schema = newSchema;
    }

    /**
     * Check that all attributes required by the schema are present.
     *
     * @throws IllegalStateException if does not have the necessary attributes
     */
    @Override
    public void assertIsValid() {
        if (schema == null) {
            return;
        }

        for (final AttributeType<?> attribute : schema.getAttributes()) {
            if (attribute.isRequired()) {
                final String attrKey = (attribute.getName());
                final boolean isNull;
                // A key that is present but null always fails. An absent key fails only outside
                // update mode and when the type has no default. Example: a required "name" that is
                // absent with a null default throws; after setForUpdate(true) it passes.
                if (attributes.containsKey(attrKey)) {
                    isNull = attributes.get(attrKey) == null;
                } else {
                    isNull = !isForUpdate && attribute.getDefaultValue() == null;
                }
                if (isNull) {
                    throw new IllegalStateException("Missing required attribute " + attrKey + " for node type " + schema.getType());
                }
            }
        }
    }

    /**
     * Check if an attribute is present or throw an exception.
     *
     * @param key the name of the attribute.
     * @throws IllegalStateException if the attribute has no value
     */
    protected void requires(String key) {
        // This goes through get, so a non-null schema default satisfies the requirement even when
        // nothing is stored.
        final Object val = get(key);
        if (null == val) {
            throw new IllegalStateException(key + " is required");
        }
    }

    /**
     * Check for the existence of the specified attribute
     *
     * @param attrKey the attribute
     * @return true if this attribute exists
     */
    @Override
    public boolean containsKey(String attrKey) {
        if (null == attrKey) {
            return false;
        }
        // Only stored keys count; schema defaults do not. A key stored with a null value still
        // reports true.
        return attributes.containsKey(attrKey);
    }

    /**
     * Get the attibute value
     *
     * @param attrKey
     */
    @Override
    public Object getValue(String attrKey) {
        // Returns the copy of the stored value, or of the schema default when nothing is stored.
        // Callers therefore get their own byte arrays and Dates.
        return copy(attrKey, get(attrKey));
    }

    /**
     * Get the attibute value as a string.  Throws an {@link IllegalArgumentException} if the schema
     * doesn't support the specified attribute.
     *
     */
    @Override
    public String getValueAsString(String attrKey) {
        // A missing value already went through getDefaultFromSchema inside get, so an unknown name
        // on a non-dynamic schema throws there. This early return covers only a real null result.
        final Object obj = get(attrKey);
        if (null == obj) {
            return null;
        }
        // Reached only with a non-null value. A name stored without appearing in a non-dynamic
        // schema is rejected here.
        assertIsDynamic(attrKey);
        if (obj.getClass() == String.class) {
            return (String) obj;
        }
        AttributeType<?> attrType = null;
        if(null != schema) {
            attrType = schema.getTypeForAttributeName(attrKey);
        }
        // Exact String values were returned already. Other values use the schema converter's
        // objectToString when one exists, otherwise toString.
        if (null != attrType) {
            final AttributeValueConverter<?> converter = attrType.getValueConverter();
            if (null != converter) {
                return converter.objectToString(obj);
            }
        }
        return obj.toString();
    }

    protected Object copy(String key, Object value) {
        if (null == value) {
            return null;
        }
        // Order matters: the first matching branch decides. Types from java.lang and java.math,
        // URI, enums, annotations and Data values are returned as the same object and shared.
        final Class<?> c = value.getClass();

        if (c.isPrimitive()
                || c.isAnnotation()
                || c.isEnum()
                || c.getName().startsWith("java.lang.")
                || c.getName().startsWith("java.math.")
                || c.getName().equals("java.net.URI") ) {
            return value;
        } else if(Data.class.isAssignableFrom(c)) {
            return value;
        } else if (byte[].class.equals(c)) {
            final byte[] inBytes = (byte[]) value;
            // The array is cloned so neither side can change the other's bytes.
            return Arrays.copyOf(inBytes, inBytes.length);
        } else if (value instanceof Date) {
            // Rebuilt from milliseconds, so a Date subclass comes back as a plain java.util.Date.
            return new Date(((Date)value).getTime());
        } else if (MagnetUri.class.isAssignableFrom(c)) {
            return MagnetUri.copy(MagnetUri.class.cast(value));
        } else if (List.class.isAssignableFrom(c)) {
            // do a shallow copy
            return Collections.unmodifiableList((List<?>)value);
        } else {
            // Other types rely on the schema: a typed name uses the type's copy. An untyped name
            // on a dynamic schema, or one that matches a schema key ignoring case, returns the
            // original object, while any other name is rejected by assertIsDynamic. With no
            // schema, an UnsupportedOperationException naming the class is thrown.
            if(null != schema) {
                final AttributeType<?> attrType = schema.getTypeForAttributeName(key);
                if (null != attrType) {
                    return attrType.copy(value);
                }
                // try dynamic copy
                assertIsDynamic(key);
                return value;
            }

            throw new UnsupportedOperationException(c.getName());
        }
    }

    @Override
    public boolean isReadOnly() {
        return isReadOnly;
    }

    @Override
    public void setReadOnly() {
        isReadOnly = true;
    }



    /**
     * Check if this container is read only and throw an exception if it is.
     *
     * @throws IllegalStateException if critical accesses are attempted
     *         when the container is readonly
     */
    protected void assertNotReadOnly() {
        if (isReadOnly()) {
            // The message uses this object's toString, which this class does not override.
            throw new IllegalStateException(this + " is read only");
        }
    }

    /**
    * @return the modified
    */
    @Override
    public boolean isModified() {
        return isModified;
    }

    /**
     * Set the modified flag to true
     */
    @Override
    public void  setModified() {
        setModified(true);
    }

    /**
     * Set the modified/dirty flag
     *
     * @param value set modified to this field
     */
    @Override
    public void setModified(boolean value) {
        // Also guarded, so even resetting the dirty flag is refused once the container is
        // read-only.
        assertNotReadOnly();
        isModified = value;
    }

    @Override
    public AttributeSchema getAttributeSchema() {
        return schema;
    }

    /**
     * Set the schema; not allowed on a read only container.
     *
     * @param schema the new schema
     */
    public void setAttributeSchema(AttributeSchema schema) {
        assertNotReadOnly();
        this.schema = schema;
    }


    @Override
    public Map<String, Object> getAttributes() {
        // A live read-only view: later changes to the container show through, and the values are
        // not copied, unlike getValue.
        return Collections.unmodifiableMap(attributes);
    }



    @Override
    public void applyAttributes(Map<String, Object> keyValuePairs) {
        // Entries go through setAttribute one at a time. A failure partway leaves the earlier
        // entries applied.
        for (Map.Entry<String, Object> entry : keyValuePairs.entrySet()) {
            setAttribute(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public List<AttributeDifference> compareTo(AttributeContainer toCompare) {
        // Two passes over the raw maps, ignoring schema defaults. Each difference holds our value
        // as the current value and theirs as the other value. Example: ours {a=1, b=null} and
        // theirs {a=2, c=3} give a:1:2 and c:null:3, while b is skipped because it is null on our
        // side.
        final Map<String, Object> theirMap = toCompare.getAttributes();
        List<AttributeDifference> resultList = new ArrayList<>();

        // step through given map, pick off present, absent, different
        for (Map.Entry<String, Object> theirEntry : theirMap.entrySet()) {
            Object theirAttribute = theirEntry.getValue();

            if (this.attributes.containsKey(theirEntry.getKey())) {
                Object ourAttribute = this.attributes.get(theirEntry.getKey());
                if (ourAttribute == null && theirAttribute != null) {
                    // not set here but set at remote, add to list
                    resultList.add(createAttributeDifference(theirEntry.getKey(), ourAttribute, theirAttribute));
                } else if (ourAttribute != null && theirAttribute == null) {
                    // null remote, set here
                    resultList.add(createAttributeDifference(theirEntry.getKey(), ourAttribute, theirAttribute));
                } else if (ourAttribute == null && theirAttribute == null) {
                    // both null, no difference, skip
                } else if (!compareAttributes(ourAttribute, theirEntry.getValue())) {
                    // both have value, comparison not the same
                    resultList.add(createAttributeDifference(theirEntry.getKey(), ourAttribute, theirAttribute));
                }
            } else {
                if (theirAttribute != null) {
                    // absent here but set at remote
                    resultList.add(createAttributeDifference(theirEntry.getKey(), null, theirAttribute));
                }
            }
        }

        // final step, perform difference the other way
        for (Map.Entry<String, Object> ourEntry : this.attributes.entrySet()) {
            if (!theirMap.containsKey(ourEntry.getKey())) {
                if (ourEntry.getValue() != null) {
                    resultList.add(createAttributeDifference(ourEntry.getKey(), ourEntry.getValue(), null));
                }
            }
        }

        return resultList;
    }

    /**
     * Compare left object to right. Dates are compared by their string form, byte arrays by content,
     * everything else with equals.
     *
     * @param left first object
     * @param right compare this to it
     * @return true of they are equal
     */
    protected boolean compareAttributes(Object left, Object right) {
        // Callers pass two non-null values. Dates compare by toString, which shows seconds, so two
        // dates within the same second compare equal.
        if (java.util.Date.class.isAssignableFrom(left.getClass())) {
            return left.toString().equals(right.toString());
        }
        // The right value must also be a byte array, or the cast throws a ClassCastException.
        // Arrays compare by content rather than identity.
        if (left.getClass() == byte[].class) {
            byte[] aLeft = byte[].class.cast(left);
            byte[] aRight = byte[].class.cast(right);
            return Arrays.equals(aLeft, aRight);
        }
        return left.equals(right);
    }

    /**
     * This creates the attribute difference. The method was made protected to allow for
     * subclasses to override if other differentials are desired.
     *
     * @param key the differential key
     * @param currentValue this container's value
     * @param newValue the other container's value
     *
     * @return AttributeDifference
     */
    protected AttributeDifference createAttributeDifference(final String key, final Object currentValue, final Object newValue) {
        // The values are captured as given, without copying. toString joins them as
        // key:current:other, for example "a:1:2".
        return new AttributeDifference() {
            String attrKey = key;
            @Override
            public String getKey() {
                return attrKey;
            }
            @Override
            public Object getCurrentValue() {
                return currentValue;
            }
            @Override
            public Object getOtherValue() {
                return newValue;
            }
            @Override
            public String toString() {
                return attrKey + ":" + currentValue + ":" + newValue;
            }
        };
    }

    @Override
    public boolean match(AttributeMatch query) {
        // A null query matches every container. The filter is checked first, and the expressions
        // are evaluated only if it passes.
        return (null == query || (matchFilter(query.getFilter()) && matchQuery(query)));
    }

    /**
     * Simple query route
     *
     * @param filter to evaluate
     * @return true if filter evals true
     */
    private boolean matchFilter(MagnetUri filter) {
        boolean retval = true;
        if (filter != null) {
            String[] queryPairs = filter.getQueryPairs();
            if (queryPairs != null) {
                // Pairs alternate between name and regex. Stopping before the last index means an
                // odd trailing name is ignored, and an empty array checks nothing. Example:
                // ["name","bo.*","age","*"] requires the whole value of name to match "bo.*" and
                // skips age.
                for (int i = 0, lastPair = queryPairs.length - 1; i < lastPair;) {
                    String attrName = queryPairs[i++];
                    String attrExpression = queryPairs[i++];
                    if (attrExpression.equals("*")) {
                        continue;
                    }
                    AttributeType<?> attrType = (null == schema) ? null : schema.getTypeForAttributeName(attrName);
                    // With a schema, a name it does not know fails the match outright. Known names
                    // are read under the schema's own name, so defaults apply.
                    if (null != schema && null == attrType) {
                        retval = false;
                        break;
                    }
                    String attrValue = getString(null == attrType ? attrName : attrType.getName());
                    if (attrValue == null || !attrValue.matches(attrExpression)) {
                        retval = false;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Query route
     *
     * @param query to evaluate
     * @return true if query evals true
     */
    @SuppressWarnings({"unchecked"})
    private boolean matchQuery(AttributeMatch query) {
        boolean retval = true;
        if (query != null) {
            // All expressions must hold, and the loop stops at the first false one. A null or "*"
            // value skips an expression, so an empty or all-wildcard list matches.
            for (AttributeExpression expression : query.getExpressions()) {
                Object value = expression.getValue();
                ComparisonOperator op = expression.getOperator();
                if (null == value || value.toString().equals("*")) {
                    continue;
                }

                String key = expression.getKey();
                AttributeType<?> attrType = (null == schema) ? null : schema.getTypeForAttributeName(key);
                // With a schema, an unknown key fails the whole query rather than throwing.
                if (null != schema && attrType == null) {
                    retval = false;
                    break;
                }
                String attrKey = (null == attrType) ? key : attrType.getName();

                // A MagnetUri value is dispatched by its type before the operator groups are
                // consulted, so it never reaches the set, relational or LIKE paths.
                if (value instanceof MagnetUri) {
                    // Magnet uris are naturally matched
                    retval = matchValueMagnetUri(op, (MagnetUri) value, getValue(attrKey));
                } else if (ComparisonOperator.SET_COMPARISON_OPERATORS.contains(op)) {
                    retval = matchValueSet(op, value, getValue(key));
                } else if(ComparisonOperator.RELATIONAL_COMPARISON_OPERATORS.contains(op)) {
                    retval = matchValueRelational(op, value, getValue(key));
                } else if(ComparisonOperator.LIKE_COMPARISON_OPERATORS.contains(op)) {
                    retval = matchValueLike(op, value, getString(attrKey));
                } else {
                    // An operator outside all three groups throws rather than counting as a
                    // mismatch.
                    throw new UnsupportedOperationException("Unsupported query operation: " + op);
                }
                if (!retval) {
                    break;
                }
            }
        }
        return retval;
    }

    private boolean matchValueMagnetUri(ComparisonOperator op, MagnetUri uri, Object attrValue) {
        boolean retval;
        // Only EQUAL, NOTEQUAL and LIKE are accepted. LIKE hands the attribute value to the URI's
        // own matches.
        switch (op) {
            case EQUAL:
                retval = uri.equals(attrValue);
                break;
            case NOTEQUAL:
                retval = !uri.equals(attrValue);
                break;
            case LIKE:
                retval = uri.matches(attrValue);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported query operation: " + op
                        + " when MagnetUri value is specified");
        }
        return retval;
    }

    private boolean matchValueSet(ComparisonOperator op, Object value, Object attrValue) {
        // The query value must be a List. A missing attribute fails both IN and NOTIN.
        if(!(value instanceof List)) {
            throw new IllegalArgumentException("Unsupported value of type " + value.getClass() +
                                               " specified for query operation " + op);
        }
        if(attrValue == null) {
            return false;
        }

        List<?> list = (List)value;
        boolean retval;
        // Equality uses the attribute's equals, so an Integer 5 is not found in a list holding a
        // Long 5. An empty list gives false for IN and true for NOTIN.
        switch (op) {
            case IN:
                retval = false;
                for(Object obj : list) {
                    retval = attrValue.equals(obj);
                    if(retval) {
                        break;
                    }
                }
                break;
            case NOTIN:
                retval = true;
                for(Object obj : list) {
                    retval = !attrValue.equals(obj);
                    if(!retval) {
                        break;
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported query set operation: " + op);
        }

        return retval;
    }

    @SuppressWarnings({"unchecked"})
    private boolean matchValueRelational(ComparisonOperator op, Object value, Object attrValue) {
        // A missing attribute yields false for every operator, including NOTEQUAL.
        if (attrValue == null) {
            return false;
        }
        // EQUAL and NOTEQUAL use equals and return before the Comparable checks, so they work for
        // any value type.
        switch (op) {
            case EQUAL:
                return attrValue.equals(value);

            case NOTEQUAL:
                return !attrValue.equals(value);
        }
        if (!(value instanceof Comparable)) {
            throw new UnsupportedOperationException("Unsupported query relational operation: "
                    + op + " when " + value.getClass() + " is specified");
        }
        Comparable<Object> compValue = (Comparable<Object>) value;
        // A non-Comparable attribute simply fails to match, whereas a non-Comparable query value
        // throws.
        if (!(attrValue instanceof Comparable)) {
            return false;
        }

        Comparable<Object> compAttrValue = (Comparable<Object>) attrValue;
        // The attribute is the receiver: an attribute of 10 with GT 5 gives 10.compareTo(5) > 0,
        // which is true. Unrelated types, such as an Integer against a String, make compareTo
        // throw a ClassCastException.
        switch (op) {
            case GT:
                return compAttrValue.compareTo(compValue) > 0;

            case GTE:
                return compAttrValue.compareTo(compValue) >= 0;

            case LT:
                return compAttrValue.compareTo(compValue) < 0;

            case LTE:
                return compAttrValue.compareTo(compValue) <= 0;

            default:
                throw new UnsupportedOperationException("Unsupported relational query operation: " + op);
        }

    }

    private boolean matchValueLike(ComparisonOperator op, Object value, String attrValue) {
        // The pattern must be a String. The attribute is read as a string through getString, so
        // non-string attributes match on their toString form.
        if(!(value instanceof String)) {
            throw new UnsupportedOperationException("Unsupported query operation: "
                    + op + " when " + value.getClass() + " is specified");
        }

        if(attrValue == null) {
            return false;
        }
        switch(op) {
            case LIKE:
                return inMemoryLike(attrValue, (String)value);
            default:
                throw new UnsupportedOperationException("Unsupported like query operation: " + op);
        }
    }

    private boolean inMemoryLike(String attrValue, String value) {
        // SQL-style wildcards become regex: % becomes .* and _ becomes a single-character dot.
        // Other regex characters keep their regex meaning, and String.matches needs the whole
        // value to match. Example: "jo%" becomes "jo.*" and matches "john".
        String newExpr = value.replace("%", ".*");
        newExpr = newExpr.replace('_', '.');
        return attrValue.matches(newExpr);
    }



    @Override
    public boolean isSparse() {
        // This class only stores and returns the sparse flag; nothing here reads it.
        return isSparse;
    }

    @Override
    public void setSparse(final boolean isSparse) {
        this.isSparse = isSparse;
    }

    @Override
    public boolean setForUpdate(final boolean isForUpdate) {
        // Returning the previous state lets a caller switch update mode on around a validation and
        // restore it afterwards.
        boolean oldState = this.isForUpdate;
        this.isForUpdate = isForUpdate;
        return oldState;
    }
}
