/*
 * Holds a configuration's name, alias list and instance id on top of an attribute container.
 * Equality compares aliases, name and the inherited attribute state, while the hash uses only the
 * name, so equal objects hash alike. Attribute lookups that fail on a fixed schema are rethrown
 * with a message naming the configuration, the attribute and the schema type.
 */
package com.priraro.config.common;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.common.CoreAttributeContainer;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.Utils;
import com.priraro.config.api.Configuration;
import com.priraro.inject.Dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BasicConfiguration extends CoreAttributeContainer implements Configuration, Serializable {
  private String name;
  private List<String> aliases;
  private String instance;

  public BasicConfiguration() {
  }

  public BasicConfiguration(String name, List<String> aliases) {
    this(name, aliases, null);
  }

  public BasicConfiguration(String name, List<String> aliases, String instance) {
    this.name = name;
    // A null alias list becomes the shared immutable empty list; otherwise the caller's list is
    // copied, so later changes to it do not show here.
    this.aliases = null == aliases ? Collections.EMPTY_LIST : new ArrayList<String>(aliases);
    this.instance = instance;
  }

  public BasicConfiguration(Configuration another) {
    super(another.getAttributeSchema(), another.getAttributes());
    this.name = another.getName();
    this.aliases = new ArrayList<>(another.getNameAliases());
    this.instance = another.getInstanceId();
  }

  @Override
  public int hashCode() {
    return (null == name ? 0 : name.hashCode());
  }

  @Override
  public boolean equals(Object another) {
    if (!(another instanceof BasicConfiguration))
      return false;
    if (!aliases.equals(((BasicConfiguration) another).getNameAliases()))
      return false;
    return Utils.eq(name, ((BasicConfiguration) another).getName()) &&
            super.equals(another);
  }

  @Override
  public String toString() {
    // Renders the name and the instance id joined by a dash, so name db and instance 2 give db-2.
    return getName() + '-' + instance;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<String> getNameAliases() {
    return aliases;
  }

  @Override
  public String getInstanceId() {
    return instance;
  }

  @Override
  public void setInstanceId(String id) {
    this.instance = id;
  }

  @Override
  public String getValueAsString(String key) {
    try {
      return super.getValueAsString(key);
    } catch (IllegalArgumentException e) {
      AttributeSchema schema = getAttributeSchema();
      // A missing or dynamic schema keeps the original exception; only a fixed schema gets the
      // longer message suggesting how to allow the attribute.
      if (null == schema || schema.isDynamic()) {
        throw e;
      } else
        throw new PlatformRuntimeException(
                "Problem processing configuration '" +
                        this + "' for attribute named '" + key + "'\n" +
                        "use -D" +
                        "allow.adhoc.config" + " or add @" +
                        Dynamic.class.getSimpleName() +
                        " on the decl for " +
                        schema.getType()
                , e);
    }
  }
}
