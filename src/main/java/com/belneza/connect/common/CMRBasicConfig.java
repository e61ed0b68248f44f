/*
 * Plain holder for the router's basic settings: CloudLink on or off and its host, whether the
 * system is MT, the router version and the PBX type. It has only setters, so the values are filled
 * one field at a time.
 */
package com.belneza.connect.common;

/**
 * The CMR's basic configuration as APIManager reads it.
 */
public class CMRBasicConfig {
    private boolean cloudlinkEnabled;
    private boolean mtSystem;
    private String mobilityRouterVersion;
    private String cloudlinkHost;
    private String pbxType;

    public void setCloudlinkEnabled(boolean cloudlinkEnabled) {
        this.cloudlinkEnabled = cloudlinkEnabled;
    }

    public void setMTSystem(boolean mtSystem) {
        this.mtSystem = mtSystem;
    }

    public void setMobilityRouterVersion(String mobilityRouterVersion) {
        this.mobilityRouterVersion = mobilityRouterVersion;
    }

    public void setCloudlinkHost(String cloudlinkHost) {
        this.cloudlinkHost = cloudlinkHost;
    }

    public void setPbxType(String pbxType) {
        this.pbxType = pbxType;
    }
}
