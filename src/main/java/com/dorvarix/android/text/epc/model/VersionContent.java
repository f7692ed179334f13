/*
 * XStream fills these fields from the child elements of versionContent, matched by their aliases.
 * The class only exposes them through getters.
 */
package com.dorvarix.android.text.epc.model;

import com.dorvarix.android.text.util.XStreamCDATA;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Reply of the XML version check (GetVersionDao.getVersion), read with XStream after
 * processAnnotations. It carries the same items as the JSON check-version reply that MainActivity
 * reads (a title, a message and the store link), with the version they concern.
 */
@XStreamAlias("versionContent")
public class VersionContent {

    @XStreamAlias("version")
    private String version;

    @XStreamAlias("error")
    private String error;

    @XStreamCDATA
    @XStreamAlias("description")
    private String description;

    @XStreamAlias("updateUrl")
    private String updateUrl;

    public String getVersion() {
        return version;
    }

    public String getError() {
        return error;
    }

    public String getDescription() {
        return description;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
