package com.priraro.common.api;

import java.util.List;

/**
 * Type with support for some amount of nick name aliases attached to its name.
 */
public interface NamedAliased
{
    /**
     * Returns the names aliased to this one.
     * @return a list of aliases.
     */
    List<String> getNameAliases();
}
