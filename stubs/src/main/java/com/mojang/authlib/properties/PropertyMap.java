// Stand-in for authlib's PropertyMap (not served here): an immutable multimap of profile properties.
package com.mojang.authlib.properties;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

public final class PropertyMap extends ForwardingMultimap<String, Property> {
    public static final PropertyMap EMPTY = new PropertyMap(ImmutableMultimap.of());

    private final Multimap<String, Property> properties;

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = ImmutableMultimap.copyOf(properties);
    }

    @Override
    protected Multimap<String, Property> delegate() {
        return properties;
    }
}
