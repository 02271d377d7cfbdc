package com.teamcenter.datamapper.config;

import java.io.IOException;
import java.io.InputStream;

public interface ConfigFileResolver
{

    /**
     * Opens the named config file; SystemConfig also calls it for every include it follows.
     */
    public InputStream resolve(String fileName) throws IOException;
}
