/*
 * Configures XStream for the app's XML. XML names are coded so that a dollar sign becomes "_-" and
 * an underscore is written as a single underscore instead of the default doubled one. Elements
 * with no matching field are skipped when reading instead of causing an error.
 */
package com.dorvarix.android.text.util;

import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

public class XStream extends com.thoughtworks.xstream.XStream {
    
    public XStream() {
        // Passing "_" as the escape replacement means field names containing underscores map
        // directly to XML elements with the same underscores.
        super(new XppDriver(new XmlFriendlyNameCoder("_-", "_")));
    }
    
    @Override
    protected MapperWrapper wrapMapper(MapperWrapper next) {
        return new MapperWrapper(next) {
            @SuppressWarnings("rawtypes")
            public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                // XStream reports an element with no matching field as declared on Object.
                // Returning false for that case skips unknown elements instead of throwing, while
                // all real fields keep the default behavior.
                if (definedIn == Object.class) {
                    return false;
                }
                return super.shouldSerializeMember(definedIn, fieldName);
            }
        };
    }

}
