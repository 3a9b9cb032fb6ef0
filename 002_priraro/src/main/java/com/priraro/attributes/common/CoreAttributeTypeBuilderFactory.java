/*
 * Maps a Java class, or an AttributeType.Type constant, to a builder that describes an attribute's
 * type, pairing a converter that parses values from text with a rule for copying values.
 * getAttributeTypeBuilder tests the class in a fixed order. The list, map and reference builders
 * call back into it for their component class and build that component type in their constructors.
 * Scalar converters live in holder classes and are shared by every builder that returns them,
 * while the enum, reference, list, map and byte-array builders create a converter on each call.
 * Copy rules range from returning the same instance, to building a fresh Date or byte array, to
 * read-only views over collections.
 */
package com.priraro.attributes.common;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeTypeBuilder;
import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.attributes.api.Data;
import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.converters.impl.BasicStringConverter;
import com.priraro.converters.impl.BigDecimalStringConverter;
import com.priraro.converters.impl.BigIntegerStringConverter;
import com.priraro.converters.impl.BooleanStringConverter;
import com.priraro.converters.impl.ByteArrayStringConverter;
import com.priraro.converters.impl.ByteStringConverter;
import com.priraro.converters.impl.CharStringConverter;
import com.priraro.converters.impl.ClassConverter;
import com.priraro.converters.impl.DateStringConverter;
import com.priraro.converters.impl.DoubleStringConverter;
import com.priraro.converters.impl.FloatStringConverter;
import com.priraro.converters.impl.IntegerStringConverter;
import com.priraro.converters.impl.LongStringConverter;
import com.priraro.converters.impl.MagnetUriStringConverter;
import com.priraro.converters.impl.ObjectConverter;
import com.priraro.converters.impl.ShortStringConverter;
import com.priraro.converters.impl.UriStringConverter;
import com.priraro.converters.impl.UrlStringConverter;
import com.priraro.converters.impl.UuidStringConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All members are static, and each factory call returns a new builder instance, so callers never
 * share builder state through this class.
 */
public class CoreAttributeTypeBuilderFactory
{
  /**
   * Tests clazz against each supported class in the order written and returns a new builder for
   * the first match. Only the Reference, Collection, Map and Reference-subtype branches read
   * componentClass. A primitive class and its wrapper share a builder, so int.class and
   * Integer.class both yield an IntegerAttributeTypeBuilder. The unchecked casts are needed
   * because each builder's type parameter is fixed and unrelated to T at compile time. A class
   * that matches no branch raises UnknownAttributeTypeException naming the class.
   */
  public static <T> AttributeTypeBuilder<T> getAttributeTypeBuilder(Class<T> clazz, Class<?> componentClass)
  {
    if (clazz.equals(MagnetUri.class))
    {
      return (AttributeTypeBuilder<T>) new MagnetUriAttributeTypeBuilder();
    }
    else if (clazz.equals(String.class))
    {
      return (AttributeTypeBuilder<T>) new StringAttributeTypeBuilder();
    }
    else if (clazz.equals(Boolean.class) || clazz.equals(boolean.class))
    {
      return (AttributeTypeBuilder<T>) new BooleanAttributeTypeBuilder();
    }
    else if (clazz.equals(Byte.class) || clazz.equals(byte.class))
    {
      return (AttributeTypeBuilder<T>) new ByteAttributeTypeBuilder();
    }
    else if (clazz.equals(Character.class) || clazz.equals(char.class))
    {
      return (AttributeTypeBuilder<T>) new CharAttributeTypeBuilder();
    }
    else if (clazz.equals(Short.class) || clazz.equals(short.class))
    {
      return (AttributeTypeBuilder<T>) new ShortAttributeTypeBuilder();
    }
    else if (clazz.equals(Integer.class) || clazz.equals(int.class))
    {
      return (AttributeTypeBuilder<T>) new IntegerAttributeTypeBuilder();
    }
    else if (clazz.equals(Long.class) || clazz.equals(long.class))
    {
      return (AttributeTypeBuilder<T>) new LongAttributeTypeBuilder();
    }
    else if (clazz.equals(Float.class) || clazz.equals(float.class))
    {
      return (AttributeTypeBuilder<T>) new FloatAttributeTypeBuilder();
    }
    else if (clazz.equals(Double.class) || clazz.equals(double.class))
    {
      return (AttributeTypeBuilder<T>) new DoubleAttributeTypeBuilder();
    }
    else if (clazz.equals(BigDecimal.class))
    {
      return (AttributeTypeBuilder<T>) new BigDecimalAttributeTypeBuilder();
    }
    else if (clazz.equals(BigInteger.class))
    {
      return (AttributeTypeBuilder<T>) new BigIntegerAttributeTypeBuilder();
    }
    else if (clazz.equals(Date.class))
    {
      return (AttributeTypeBuilder<T>) new DateAttributeTypeBuilder();
    }
    else if (clazz.equals(URI.class))
    {
      return (AttributeTypeBuilder<T>) new URIAttributeTypeBuilder();
    }
    else if (clazz.equals(Reference.class))
    {
      return (AttributeTypeBuilder<T>) new CoreReferenceAttributeTypeBuilder(componentClass);
    }
    else if (clazz.isEnum())
    {
      return (AttributeTypeBuilder<T>) new EnumAttributeTypeBuilder((Class<? extends Enum<?>>) clazz);
    }
    else if (clazz.equals(Class.class))
    {
      return (AttributeTypeBuilder<T>) new ClassAttributeTypeBuilder();
    }
    else if (clazz.equals(Object.class))
    {
      return (AttributeTypeBuilder<T>) new AnyAttributeTypeBuilder();
    }
    else if (clazz.equals(URL.class))
    {
      return (AttributeTypeBuilder<T>) new URLAttributeTypeBuilder();
    }
    else if (clazz.equals(UUID.class))
    {
      return (AttributeTypeBuilder<T>) new UUIDAttributeTypeBuilder();
    }
    else if (Data.class.isAssignableFrom(clazz))
    {
      return (AttributeTypeBuilder<T>) new DataAttributeTypeBuilder();
    }
    else if (clazz.equals(byte[].class))
    {
      return (AttributeTypeBuilder<T>) new ByteArrayAttributeTypeBuilder();
    }
    else if (Collection.class.isAssignableFrom(clazz))
    {
      if(componentClass==null)
        componentClass = Object.class;
      return (AttributeTypeBuilder<T>) new CoreListAttributeTypeBuilder(componentClass);
    }
    else if (Map.class.isAssignableFrom(clazz))
    {
      if(componentClass==null)
        componentClass = Object.class;
      return (AttributeTypeBuilder<T>) new CoreMapAttributeTypeBuilder(componentClass);
    }
    else if (Reference.class.isAssignableFrom(clazz))
    {
      if(componentClass==null)
        componentClass = Object.class;
      return (AttributeTypeBuilder<T>) new CoreReferenceAttributeTypeBuilder(componentClass);
    }
    else
    {
      throw new UnknownAttributeTypeException("Unsupported Attribute Type: " + clazz.getName());
    }
  }

  /**
   * Returns a new builder for a type constant when no Java class is available. Any constant
   * without a case here falls to the default and throws UnknownAttributeTypeException.
   */
  public static AttributeTypeBuilder<?> getBuilderForType(AttributeType.Type type) {
    switch(type) {
    case BIG_DECIMAL:
      return new BigDecimalAttributeTypeBuilder();
    case BIG_INTEGER:
      return new BigIntegerAttributeTypeBuilder();
    case BOOLEAN:
      return new BooleanAttributeTypeBuilder();
    case BYTE:
      return new ByteAttributeTypeBuilder();
    case CHAR:
      return new CharAttributeTypeBuilder();
    case DATE:
      return new DateAttributeTypeBuilder();
    case DOUBLE:
      return new DoubleAttributeTypeBuilder();
    // Without an enum class the builder is typed as Enum and its constant map stays empty, so its
    // converter returns null for every name.
    case ENUM:
      return new EnumAttributeTypeBuilder();
    case FLOAT:
      return new FloatAttributeTypeBuilder();
    case INTEGER:
      return new IntegerAttributeTypeBuilder();
    case LONG:
      return new LongAttributeTypeBuilder();
    case OBJECT:
      return new AnyAttributeTypeBuilder();
    case MAGNET_URI:
      return new MagnetUriAttributeTypeBuilder();
    case SHORT:
      return new ShortAttributeTypeBuilder();
    case STRING:
      return new StringAttributeTypeBuilder();
    case URI:
      return new URIAttributeTypeBuilder();
    case URL:
      return new URLAttributeTypeBuilder();
    case UUID:
      return new UUIDAttributeTypeBuilder();
    case BYTES:
      return new ByteArrayAttributeTypeBuilder();
    case DATA:
      return new DataAttributeTypeBuilder();
    // Lists built from a type constant get Object components, so their component converter is the
    // shared ObjectConverter.
    case LIST:
      return new CoreListAttributeTypeBuilder(Object.class);
    // Passing null makes the map builder fall back to String components.
    case MAP:
      return new CoreMapAttributeTypeBuilder(null);
    default:
      throw new UnknownAttributeTypeException("Unrecognized attribute type:" + type.toString());
    }
  }

  /**
   * Each holder class below keeps one converter in a static field. The JVM initializes a holder on
   * its first access, so each converter is created lazily, exactly once, and shared by every
   * builder that returns it.
   */
  static class DATA_CONVERTER {
    private static final AttributeValueConverter<Data> INSTANCE = new AttributeValueConverter<Data>() {
      @Override
      public Data valueOf(CharSequence stringValue)
      {
        // getBytes uses the platform default charset, so the resulting size counts bytes, not
        // characters, and depends on that charset.
        final byte[] result = stringValue.toString().getBytes();
        return new Data()
        {
          byte[] bytes = result;
          @Override
          public InputStream getInputStream()
          {
            // Each call opens a new stream positioned at the start, so the same content can be
            // read more than once.
            return new ByteArrayInputStream(bytes);
          }
          @Override
          public long getSize()
          {
            return bytes.length;
          }
          @Override
          public void dispose()
          {
            // Releases the array held by this Data object.
            bytes = null;
          }
          @Override
          public String getMimeType()
          {
            // Data made from text is always labelled as plain text.
            return "text/plain";
          }
        };
      }
    };
  }
  static class STRING_CONVERTER {
    private static final BasicStringConverter INSTANCE = new BasicStringConverter();
  }
  static class BOOLEAN_CONVERTER {
    private static final BooleanStringConverter INSTANCE = new BooleanStringConverter();
  }
  static class BIGD_CONVERTER {
    private static final BigDecimalStringConverter INSTANCE = new BigDecimalStringConverter();
  }
  static class BIGI_CONVERTER {
    private static final BigIntegerStringConverter INSTANCE = new BigIntegerStringConverter();
  }
  static class BYTE_CONVERTER {
    private static final ByteStringConverter INSTANCE = new ByteStringConverter();
  }
  static class CHAR_CONVERTER {
    private static final CharStringConverter INSTANCE = new CharStringConverter();
  }
  static class DATE_CONVERTER {
    private static final DateStringConverter INSTANCE = new DateStringConverter();
  }
  static class DOUBLE_CONVERTER {
    private static final DoubleStringConverter INSTANCE = new DoubleStringConverter();
  }
  static class FLOAT_CONVERTER {
    private static final FloatStringConverter INSTANCE = new FloatStringConverter();
  }
  static class INTEGER_CONVERTER {
    private static final IntegerStringConverter INSTANCE = new IntegerStringConverter();
  }
  static class LONG_CONVERTER {
    private static final LongStringConverter INSTANCE = new LongStringConverter();
  }
  static class MAGNET_URI_CONVERTER {
    private static final MagnetUriStringConverter INSTANCE = new MagnetUriStringConverter();
  }
  static class URI_CONVERTER {
    private static final UriStringConverter INSTANCE = new UriStringConverter();
  }
  static class SHORT_CONVERTER {
    private static final ShortStringConverter INSTANCE = new ShortStringConverter();
  }
  static class CLASS_CONVERTER {
    private static final ClassConverter INSTANCE = new ClassConverter();
  }
  static class OBJECT_CONVERTER {
    private static final ObjectConverter INSTANCE = new ObjectConverter();
  }
  static class URL_CONVERTER {
    private static final UrlStringConverter INSTANCE = new UrlStringConverter();
  }
  static class UUID_CONVERTER {
    private static final UuidStringConverter INSTANCE = new UuidStringConverter();
  }

  /**
   * String values are parsed by the shared BasicStringConverter and copied by reference through
   * PrimitiveCoreAttributeType.
   */
  public static class StringAttributeTypeBuilder extends PrimitiveCoreAttributeType<String>
  {
    StringAttributeTypeBuilder()
    {
      super(String.class);
    }
    @Override public AttributeValueConverter<String> getValueConverter()
    {
      return STRING_CONVERTER.INSTANCE;
    }
  }

  /**
   * Builds a name-to-constant table once per builder and parses text by looking names up in that
   * table.
   */
  public static class EnumAttributeTypeBuilder extends PrimitiveCoreAttributeType<Enum<?>>
  {
    /**
     * Keys are constant names exactly as declared. Only the constructor that takes a class fills
     * the map.
     */
    Map<String, Enum<?>> valueMap = new HashMap<>();

    /**
     * Used by getBuilderForType, where no enum class is known.
     */
    EnumAttributeTypeBuilder()
    {
      super(Enum.class);
    }
    EnumAttributeTypeBuilder(Class<? extends Enum<?>> valueClass)
    {
      super(valueClass);
      // Reflection walks every declared field and keeps only the enum constants, skipping any
      // other fields. For enum Color { RED, GREEN } the map becomes RED to Color.RED and GREEN to
      // Color.GREEN.
      for (Field f : valueClass.getDeclaredFields())
      {
        if (f.isEnumConstant())
        {
          String constName = f.getName();
          try
          {
            // Enum constants are static fields, so get takes null as the instance. Either
            // reflective failure is rethrown as UnknownAttributeTypeException, which aborts
            // construction.
            valueMap.put(constName, (Enum<?>) f.get(null));
          } catch (IllegalArgumentException e)
          {
            throw new UnknownAttributeTypeException(e);
          } catch (IllegalAccessException e)
          {
            throw new UnknownAttributeTypeException(e);
          }
        }
      }
    }
    @Override
    public AttributeValueConverter<Enum<?>> getValueConverter()
    {
      // Each call returns a new converter object, but all of them read the same valueMap. Lookup
      // is by exact, case-sensitive name, and an unknown name yields null.
      return new AttributeValueConverter<Enum<?>>()
      {
        @Override
        public Enum<?> valueOf(CharSequence stringValue)
        {
          return valueMap.get(stringValue);
        }
      };
    }
  }

  public static class BooleanAttributeTypeBuilder extends PrimitiveCoreAttributeType<Boolean>
  {
    BooleanAttributeTypeBuilder()
    {
      super(Boolean.class);
    }
    @Override public AttributeValueConverter<Boolean> getValueConverter()
    {
      return BOOLEAN_CONVERTER.INSTANCE;
    }
  }

  public static class ByteAttributeTypeBuilder extends PrimitiveCoreAttributeType<Byte>
  {
    ByteAttributeTypeBuilder()
    {
      super(Byte.class);
    }
    @Override public AttributeValueConverter<Byte> getValueConverter()
    {
      return BYTE_CONVERTER.INSTANCE;
    }
  }

  public static class CharAttributeTypeBuilder extends PrimitiveCoreAttributeType<Character>
  {
    CharAttributeTypeBuilder()
    {
      super(Character.class);
    }
    @Override public AttributeValueConverter<Character> getValueConverter()
    {
      return CHAR_CONVERTER.INSTANCE;
    }
  }

  public static class ShortAttributeTypeBuilder extends PrimitiveCoreAttributeType<Short>
  {
    ShortAttributeTypeBuilder()
    {
      super(Short.class);
    }
    @Override public AttributeValueConverter<Short> getValueConverter()
    {
      return SHORT_CONVERTER.INSTANCE;
    }
  }

  public static class IntegerAttributeTypeBuilder extends PrimitiveCoreAttributeType<Integer>
  {
    IntegerAttributeTypeBuilder()
    {
      super(Integer.class);
    }
    @Override public AttributeValueConverter<Integer> getValueConverter()
    {
      return INTEGER_CONVERTER.INSTANCE;
    }
  }

  public static class LongAttributeTypeBuilder extends PrimitiveCoreAttributeType<Long>
  {
    LongAttributeTypeBuilder()
    {
      super(Long.class);
    }
    @Override public AttributeValueConverter<Long> getValueConverter()
    {
      return LONG_CONVERTER.INSTANCE;
    }
  }

  public static class FloatAttributeTypeBuilder extends PrimitiveCoreAttributeType<Float>
  {
    FloatAttributeTypeBuilder()
    {
      super(Float.class);
    }
    @Override public AttributeValueConverter<Float> getValueConverter()
    {
      return FLOAT_CONVERTER.INSTANCE;
    }
  }

  public static class DoubleAttributeTypeBuilder extends PrimitiveCoreAttributeType<Double>
  {
    DoubleAttributeTypeBuilder()
    {
      super(Double.class);
    }
    @Override public AttributeValueConverter<Double> getValueConverter()
    {
      return DOUBLE_CONVERTER.INSTANCE;
    }
  }

  public static class BigDecimalAttributeTypeBuilder extends PrimitiveCoreAttributeType<BigDecimal>
  {
    BigDecimalAttributeTypeBuilder()
    {
      super(BigDecimal.class);
    }
    @Override public AttributeValueConverter<BigDecimal> getValueConverter()
    {
      return BIGD_CONVERTER.INSTANCE;
    }
  }

  public static class BigIntegerAttributeTypeBuilder extends PrimitiveCoreAttributeType<BigInteger>
  {
    BigIntegerAttributeTypeBuilder()
    {
      super(BigInteger.class);
    }
    @Override public AttributeValueConverter<BigInteger> getValueConverter()
    {
      return BIGI_CONVERTER.INSTANCE;
    }
  }

  /**
   * Date is mutable, so copy builds a new Date from the same millisecond value instead of sharing
   * the instance. A copy of a date at 1000 ms also holds 1000 ms, and a later setTime on one does
   * not change the other.
   */
  public static class DateAttributeTypeBuilder extends AbstractCoreAttributeType<Date>
  {
    DateAttributeTypeBuilder()
    {
      super(Date.class);
    }
    @Override
    public Date copy(Object toCopy)
    {
      return new Date(((Date)toCopy).getTime());
    }
    @Override public AttributeValueConverter<Date> getValueConverter()
    {
      return DATE_CONVERTER.INSTANCE;
    }
  }

  public static class URIAttributeTypeBuilder extends PrimitiveCoreAttributeType<URI>
  {
    URIAttributeTypeBuilder()
    {
      super(URI.class);
    }
    @Override public AttributeValueConverter<URI> getValueConverter()
    {
      return URI_CONVERTER.INSTANCE;
    }
  }

  public static class MagnetUriAttributeTypeBuilder extends AbstractCoreAttributeType<MagnetUri>
  {
    MagnetUriAttributeTypeBuilder()
    {
      super(MagnetUri.class);
    }
    @Override
    public MagnetUri copy(Object toCopy)
    {
      // Null is passed through as null; any other value is copied by MagnetUri.copy.
      if(null == toCopy)
        return null;

      // The assert runs only when assertions are enabled. Without it, a value of the wrong type
      // fails in the cast below with ClassCastException.
      assert MagnetUri.class.isInstance(toCopy);
      return MagnetUri.copy(MagnetUri.class.cast(toCopy));
    }
    @Override public AttributeValueConverter<MagnetUri> getValueConverter()
    {
      return MAGNET_URI_CONVERTER.INSTANCE;
    }
  }

  /**
   * Class and Object values extend AbstractCoreAttributeType directly, and neither builder
   * overrides copy.
   */
  public static class ClassAttributeTypeBuilder extends AbstractCoreAttributeType<Class>
  {
    ClassAttributeTypeBuilder()
    {
      super(Class.class);
    }
    @Override public AttributeValueConverter<Class> getValueConverter()
    {
      return CLASS_CONVERTER.INSTANCE;
    }
  }

  public static class AnyAttributeTypeBuilder extends AbstractCoreAttributeType<Object>
  {
    AnyAttributeTypeBuilder()
    {
      super(Object.class);
    }
    @Override public AttributeValueConverter<Object> getValueConverter()
    {
      return OBJECT_CONVERTER.INSTANCE;
    }
  }

  public static class URLAttributeTypeBuilder extends PrimitiveCoreAttributeType<URL>
  {
    URLAttributeTypeBuilder()
    {
      super(URL.class);
    }
    @Override public AttributeValueConverter<URL> getValueConverter()
    {
      return URL_CONVERTER.INSTANCE;
    }
  }

  public static class UUIDAttributeTypeBuilder extends PrimitiveCoreAttributeType<UUID>
  {
    UUIDAttributeTypeBuilder()
    {
      super(UUID.class);
    }
    @Override public AttributeValueConverter<UUID> getValueConverter()
    {
      return UUID_CONVERTER.INSTANCE;
    }
  }

  /**
   * Holds a single value of the component type. Parsing, printing and copying all go through the
   * component type that the constructor builds.
   */
  public static class CoreReferenceAttributeTypeBuilder extends AbstractCoreAttributeType<Reference>
  {
    /**
     * Only the one-argument constructor sets this field; the two-argument constructor leaves it
     * null.
     */
    protected AttributeType<?> componentType;

    protected CoreReferenceAttributeTypeBuilder(Class actualClass, Class componentClass)
    {
      super(actualClass, componentClass);
    }
    
    protected CoreReferenceAttributeTypeBuilder(Class componentClass)
    {
      // super must run before the null check because Java requires the superclass constructor call
      // first. The component builder is then built at once by recursing into the factory with no
      // nested component class.
      super(Reference.class, componentClass);
      if (componentClass == null)
      {
        throw new IllegalArgumentException("Reference types must specify the ComponentClass");
      }
      this.componentType = CoreAttributeTypeBuilderFactory.getAttributeTypeBuilder(componentClass, null).build();
    }

    /**
     * Reports the actual type of the built component rather than anything stored on this builder.
     */
    @Override public AttributeType.Type getComponentType()
    {
      return componentType.getActualType();
    }
    
    @Override
    public AttributeValueConverter<Reference> getValueConverter()
    {
      return new AttributeValueConverter<Reference>()
      {
        @Override
        public Reference<?> valueOf(CharSequence stringValue)
        {
          // The text is parsed by the component converter, and its result is wrapped in a new
          // SimpleReference.
          Object toReference = getComponentValueConverter().valueOf(stringValue);
          return new SimpleReference<>(toReference);
        }
        @Override
        public String objectToString(Object obj)
        {
          assert Reference.class.isInstance(obj);
          Reference<?> reference = (Reference<?>)obj;
          // An empty reference prints as null rather than as text. Otherwise the referenced value
          // is printed by the component converter.
          Object referenced = reference.get();
          if(referenced == null)
          {
            return null;
          } 
          return getComponentValueConverter().objectToString(reference.get());
        }
      };
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public AttributeValueConverter<?> getComponentValueConverter()
    {
      // Unlike the list and map builders, this reaches the converter through a cast to
      // AbstractCoreAttributeType, so a component type of any other class would fail with
      // ClassCastException.
      return ((AbstractCoreAttributeType) componentType).getValueConverter();
    }
    
    @Override
    public Reference<?> copy(Object toCopy)
    {
      // Null stays null and anything that is not a Reference is rejected. The referenced value is
      // copied through the component type, so a Date inside a reference yields a new Date while a
      // String is shared.
      if(toCopy == null)
        return null;
      
      if(Reference.class.isInstance(toCopy) == false)
      {
        throw new UnsupportedOperationException("Can only copy Reference of the same type");
      }
      
      Reference<?> referenceToCopy = (Reference<?>)toCopy;
      Object valueToCopy = referenceToCopy.get();      
      Object copiedValue = null;
      if(valueToCopy != null)
      {
        copiedValue = componentType.copy(valueToCopy);
      }
      
      return new SimpleReference<>(copiedValue);
    }
    
  }

  /**
   * Base for builders that copy a value by returning the same object. String, the boxed numbers,
   * BigDecimal, BigInteger, URI, UUID and enum constants are immutable, so sharing one instance
   * behaves like copying it.
   */
  public static abstract class PrimitiveCoreAttributeType<T> extends AbstractCoreAttributeType<T>
  {
    public PrimitiveCoreAttributeType(
        Class<?> primitiveClass)
    {
      super(primitiveClass);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public T copy(Object toCopy)
    {
      // The unchecked cast performs no type check, and null is returned as null.
      return (T)toCopy;
    }
    
  }

  public static class DataAttributeTypeBuilder extends AbstractCoreAttributeType<Data>
  {
    DataAttributeTypeBuilder()
    {
      super(Data.class);
    }
    @Override public AttributeValueConverter<Data> getValueConverter()
    {
      return DATA_CONVERTER.INSTANCE;
    }
    @Override
    public Data copy(Object toCopy)
    {
      // A copy is the same object as its source, so calling dispose on either one disposes both.
      return (Data)toCopy;
    }
  }


  public static class ByteArrayAttributeTypeBuilder extends AbstractCoreAttributeType<byte[]>
  {
    ByteArrayAttributeTypeBuilder()
    {
      super(byte[].class);
    }

    @Override
    public byte[] copy(Object toCopy)
    {
      // The assert is checked only when assertions are enabled. copyOf with the full length gives
      // an independent array, so [1, 2, 3] copies to a new [1, 2, 3] that can be changed without
      // touching the source.
      assert byte[].class.isInstance(toCopy);
      byte[] inBytes = (byte[]) toCopy;
      return Arrays.copyOf(inBytes, inBytes.length);
    }
    @Override
    public AttributeValueConverter<byte[]> getValueConverter()
    {
      // A new converter is created on each call instead of being taken from a holder.
      return new ByteArrayStringConverter();
    }
  }
  
  /**
   * List attributes whose component type is built eagerly, as in the reference builder. Values are
   * handed out as unmodifiable lists.
   */
  public static class CoreListAttributeTypeBuilder extends AbstractCoreAttributeType<List<?>>
  {
    protected AttributeType<?> componentType;

    protected CoreListAttributeTypeBuilder(Class actualClass, Class componentClass)
    {
      super(actualClass, componentClass);
    }
    /**
     * The factory substitutes Object before calling this constructor, so only a direct caller can
     * reach the null check below.
     */
    CoreListAttributeTypeBuilder(Class<?> componentClass)
    {
      super(List.class, componentClass);
      if (componentClass == null) 
      {
        throw new IllegalArgumentException("List types must specify the component class");
      }
      this.componentType = CoreAttributeTypeBuilderFactory.getAttributeTypeBuilder(componentClass, null).build();
    }
    @Override public AttributeValueConverter<List<?>> getValueConverter()
    {
      return new AttributeValueConverter<List<?>>()
      {
        @Override
        public List<?> valueOf(CharSequence stringValue)
        {
          throw new UnsupportedOperationException("not yet implemented");
        }
      };
    }
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public AttributeValueConverter<?> getComponentValueConverter()
    {
      // Reaches the built component type's converter directly, with no cast.
      return componentType.getValueConverter();
    }
    @Override
    public List<?> copy(Object toCopy)
    {
      List<?> sourceList = null;
      // A collection that is not a List, such as a Set, is first copied into a LinkedList in its
      // iteration order.
      if(null != toCopy && !List.class.isInstance(toCopy))
      {
        toCopy = new LinkedList<>( Collection.class.cast(toCopy) );
      }
      
      // A List argument is not copied: the result is a read-only view backed by the caller's list,
      // so later changes to that list show through. A null argument reaches unmodifiableList,
      // which throws NullPointerException.
      sourceList = List.class.cast(toCopy);
      return Collections.unmodifiableList(sourceList);
      
    }
    @Override public AttributeType.Type getComponentType()
    {
      return componentType.getActualType();
    }
  }

  /**
   * Map attributes with one component type built eagerly. Values are handed out as unmodifiable
   * maps.
   */
  public static class CoreMapAttributeTypeBuilder extends AbstractCoreAttributeType<Map<?,?>>
  {
    protected AttributeType<?> componentType;
    
    protected CoreMapAttributeTypeBuilder(Class actualClass, Class componentClass)
    {
      super(actualClass, componentClass);
    }

    CoreMapAttributeTypeBuilder(Class<?> componentClass)
    {
      super(Map.class, componentClass);
      // Unlike the list builder, this constructor accepts a null component class and replaces it
      // with String before building the component. The superclass still receives the original
      // null.
      if (componentClass == null)
      {
        componentClass = String.class;
      }
      
      this.componentType = CoreAttributeTypeBuilderFactory.getAttributeTypeBuilder(componentClass, null).build();
    }
    
    @Override public AttributeValueConverter<Map<?,?>> getValueConverter()
    {
      return new AttributeValueConverter<Map<?,?>>()
      {
        @Override
        public Map<?,?> valueOf(CharSequence stringValue)
        {

          // The exact text {} parses to the shared immutable empty map.
          if("{}".equals(stringValue))
            return Collections.emptyMap();

          throw new java.lang.UnsupportedOperationException("not yet implemented");
        }
      };
    }
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public AttributeValueConverter<?> getComponentValueConverter()
    {
      return componentType.getValueConverter();
    }
    
    @Override
    public Map<?, ?> copy(Object toCopy)
    {
      Map<?,?> sourceMap = null;
      if(null != toCopy && !Map.class.isInstance(toCopy))
      {
        toCopy = new LinkedHashMap<>((Map<?,?>)Map.class.cast(toCopy));
      }
      
      // As with lists, the result is a read-only view over the given map rather than a copy of its
      // entries.
      sourceMap = (Map<?,?>)Map.class.cast(toCopy);
      return Collections.unmodifiableMap(sourceMap);
      
    }
    
    /**
     * Reports the actual type of the component built in the constructor, which is String when the
     * constructor was given null.
     */
    @Override public AttributeType.Type getComponentType()
    {
      return componentType.getActualType();
    }
  }

}
