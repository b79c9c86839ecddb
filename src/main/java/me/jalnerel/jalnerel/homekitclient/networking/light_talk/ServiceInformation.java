/*
 * Holds a service type, a characteristic type and a format together, set once in the constructor
 * and never changed since there are no setters.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

class ServiceInformation {
    private String serviceType;
    private String characteristicType;
    private Format format;

    public ServiceInformation(String serviceType, String characteristicType, Format format) {
        this.serviceType = serviceType;
        this.characteristicType = characteristicType;
        this.format = format;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getCharacteristicType() {
        return characteristicType;
    }

    public Format getFormat() {
        return format;
    }
}
