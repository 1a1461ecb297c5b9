package io.toro.martini.database;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * This class represents a JDBC Driver
 */
public final class JdbcDriver implements Comparable<JdbcDriver> {

    /**
     * @param name the driver name
     * @param className the driver class name
     * @param url the driver template URL
     * @param licenseKeyName the license key name
     */
    JdbcDriver(final String name, final String className, final String url, final String licenseKeyName) {
        // Four-argument form: no XA class is set, so xaExists() is false for these drivers.
        this(name, className, url, licenseKeyName, null);
    }

    /**
     * @param name the driver name
     * @param className the driver class name
     * @param url the driver template URL
     * @param licenseKeyName the license key name
     * @param xaDataSourceClassName the transactional data source class name
     */
    JdbcDriver(final String name, final String className, final String url, final String licenseKeyName,
            final String xaDataSourceClassName) {
        // All fields but the XA class name are required; a null fails fast with
        // NullPointerException.
        this.name = Preconditions.checkNotNull(name, "null name");
        this.className = Preconditions.checkNotNull(className, "null classname");
        this.url = Preconditions.checkNotNull(url, "null url");
        this.licenseKeyName = Preconditions.checkNotNull(licenseKeyName, "null licenseKeyName");
        this.xaDataSourceClassName = xaDataSourceClassName;
    }

    private final String name;
    private final String className;
    private final String url;
    private final String licenseKeyName;
    private final String xaDataSourceClassName;


    /**
     * @return a new Builder
     */
    static Builder builder() {
        return new Builder();
    }


    /**
     * @return the driver URL template
     */
    public final String getUrl() {
        return url;
    }

    public final String getLicenseKeyName() {
        return licenseKeyName;
    }

    /**
     * @return the driver Name
     */
    public final String getName() {
        return name;
    }

    /**
     * @return the driver Class Name
     */
    public final String getClassName() {
        return className;
    }

    /**
     * @return the transactional Data Source Class Name or {@code null} if the driver doesn't support transactions
     */
    public String getXaDataSourceClassName() {
        return xaDataSourceClassName;
    }

    /**
     * @deprecated use {@link #exists()}
     */
    @Deprecated
    public final boolean driverExists() {
        return this.exists();
    }

    /**
     * @return {@code true} if the driver class is available, or {@code false} otherwise
     */
    public boolean exists() {
        try {
            // Loads and initializes the class through this class's loader, so the driver's static
            // initializer runs. Only a missing class counts as absent; linkage or initializer
            // errors propagate.
            return Class.forName(this.getClassName()) != null;
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * @return {@code true} if the driver XA DataSource class is available, or {@code false} otherwise
     */
    public boolean xaExists() {
        try {
            // A null XA class name short-circuits to false without loading anything.
            return this.getXaDataSourceClassName() != null && Class.forName(this.getXaDataSourceClassName()) != null;
        } catch (final ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public final int compareTo(final JdbcDriver o) {
        // Orders by display name only; two drivers with equal names compare as 0 even if their
        // classes differ.
        return this.name.compareTo(o.name);
    }

    @Override
    public String toString() {
        // A null XA class name is left out of the output.
        return MoreObjects.toStringHelper(this).omitNullValues().add("name", name).add("className", className).add("url", url)
                .add("licenseKeyName", licenseKeyName).add("xaDataSourceClassName", xaDataSourceClassName).toString();
    }


    /**
     * Builder class for the {@link JdbcDriver}
     */
    static class Builder {

        private String name;
        private String className;
        private String url;
        private String licenseKeyName;
        private String xaDataSourceClassName;

        Builder setUrl(final String url) {
            this.url = url;
            return this;
        }

        Builder setName(final String name) {
            this.name = name;
            return this;
        }

        Builder setClassName(final String className) {
            this.className = className;
            return this;
        }
        
        Builder setLicenseKeyName(final String licenseKeyName) {
            this.licenseKeyName = licenseKeyName;
            return this;
        }

        Builder setXaDataSourceClassName(final String className) {
            this.xaDataSourceClassName = className;
            return this;
        }

        JdbcDriver build() {
            // Fields never set stay null, so build() throws unless name, className, url and
            // licenseKeyName were all set.
            return new JdbcDriver(name, className, url, licenseKeyName, xaDataSourceClassName);
        }
    }

}
