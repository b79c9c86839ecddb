/*
 * Translates between accessory characteristics and Light Talk commands using three lookup tables
 * that are filled on first use: characteristic type to endpoint path, endpoint to value format,
 * and endpoint to the list of service and characteristic types it serves. Read and write commands
 * are built by mapping a characteristic's type to its endpoint; a write also encodes the queued
 * value with that endpoint's format. Responses go the other way. A command's endpoint selects
 * every registered service/characteristic pair, and the accessory's characteristics for those
 * pairs are decoded or reported. Every public method triggers initialization through its lookup
 * helper, so no setup call is needed first.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jalnerel.jalnerel.homekitclient.networking.WriteController;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.formats.BooleanFormat;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.formats.ByteArrayFormat;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.formats.DeviceInformationFormat;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.formats.UInt16Format;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;

public class CharacteristicAdapter {

    private static final String Tag = "CharacteristicAdapter";
    /**
     * The three tables stay null until InitializeLookups runs, and only AddEndpointLookup writes
     * to them during that run.
     */
    private static Map<String, String> CharacteristicTypeEndpointLookup;
    private static Map<String, Format> EndpointFormatLookup;
    private static Map<String, List<ServiceInformation>> EndpointServiceInformationLookup;

    /**
     * Builds a write command: the characteristic's type picks the endpoint, and that endpoint's
     * format encodes the queued value into the payload bytes. A queued write without a
     * characteristic uses an empty type, which no registered entry has, so it ends in
     * UnknownEndpointException.
     */
    public static Command BuildCommandFromQueuedWrite(WriteController.QueuedWrite queuedWrite)
            throws UnknownEndpointException, Format.UnknownFormatException {

        String characteristicType = "";
        if (queuedWrite.getCharacteristic() != null) {
            characteristicType = queuedWrite.getCharacteristic().getType();
        }
        String endpoint = CharacteristicTypeToEndpoint(characteristicType);
        // The format is looked up before the endpoint is checked, and HashMap returns null for the
        // null key here. Because the endpoint check runs first, an unknown type reports
        // UnknownEndpointException rather than an unknown format.
        Format format = EndpointToFormat(endpoint);

        if (endpoint == null) {
            throw new UnknownEndpointException(characteristicType);
        }

        if (format == null) {
            throw new Format.UnknownFormatException();
        }

        return new Command(endpoint, format.getQueuedWriteValue(queuedWrite));
    }

    /**
     * Turns the passed characteristic into the command that tells Light Talk
     * to read the value from a light bulb.
     *
     * @param characteristic characteristic that should be used to build read commands
     * @return command to read characteristic value
     * @throws UnknownEndpointException endpoint constructed from passed characteristic
     *                                  could not be identified
     */
    public static Command BuildCommandFromCharacteristic(Characteristic characteristic)
            throws UnknownEndpointException {

        String characteristicType = "";
        if (characteristic != null) {
            characteristicType = characteristic.getType();
        }
        String endpoint = CharacteristicTypeToEndpoint(characteristicType);
        if (endpoint == null) {
            throw new CharacteristicAdapter.UnknownEndpointException(characteristicType);
        } else {
            // Create commands without value for read request
            return new Command(endpoint, null);
        }
    }

    /**
     * Applies a response command to the accessory. For each service/characteristic pair registered
     * under the command's endpoint, the matching accessory characteristic gets the command's value
     * decoded by that pair's format. Pairs the accessory lacks are skipped, and an unknown
     * endpoint yields an empty list. For example, a "di" response can touch up to three
     * characteristics (types 53, 52 and 30 of service 3E), each decoded from the same value bytes.
     */
    public static List<Characteristic> UpdateAccessoryFromCommand(Accessory accessory, Command command)
            throws Format.UnknownFormatException, Command.CommandException {

        List<ServiceInformation> serviceInformations = EndpointToServiceInformationList(command.getEndpoint());
        List<Characteristic> updatedCharacteristics = new ArrayList<>();
        if (serviceInformations != null) {
            for (ServiceInformation serviceInformation : serviceInformations) {
                Characteristic characteristic = accessory.getCharacteristic(serviceInformation.getServiceType(),
                                                                            serviceInformation.getCharacteristicType());
                if (characteristic != null) {
                    // The error code is the same on every pass, so a failing command throws at the
                    // first matching characteristic, before any value is decoded. An error for an
                    // endpoint the accessory has no characteristic for returns an empty list
                    // instead of throwing.
                    if (command.getErrorCode() != 0) {
                        throw new Command.CommandException(command.getErrorCode());
                    }

                    serviceInformation.getFormat().updateCharacteristicValue(command.getValue(), characteristic);
                    updatedCharacteristics.add(characteristic);
                }
            }
        }

        return updatedCharacteristics;
    }

    /**
     * Get all the accessory characteristics that belong to the endpoint of the given command,
     * provided the command reports no error. The characteristics are not modified.
     *
     * @param accessory    accessory with the characteristics that the command was built from
     * @param command command whose endpoint and error code are checked
     * @return characteristics affected by the command
     */
    public static List<Characteristic> CharacteristicsUpdatedFomCommand(Accessory accessory,
                                                                        Command command) {
        List<ServiceInformation> serviceInformations = EndpointToServiceInformationList(command.getEndpoint());
        List<Characteristic> updatedCharacteristics = new ArrayList<>();
        if (serviceInformations != null) {
            for (ServiceInformation serviceInformation : serviceInformations) {
                Characteristic characteristic = accessory.getCharacteristic(serviceInformation.getServiceType(),
                                                                            serviceInformation.getCharacteristicType());
                // The error code does not change between passes, so a failed command always yields
                // an empty list.
                if (characteristic != null && command.getErrorCode() == 0) {
                    updatedCharacteristics.add(characteristic);
                }
            }
        }

        return updatedCharacteristics;
    }

    /**
     * Each lookup helper initializes the tables first, so they work from any entry point; an
     * unknown key gives null.
     */
    private static List<ServiceInformation> EndpointToServiceInformationList(String endpoint) {
        InitializeLookups();

        return EndpointServiceInformationLookup.get(endpoint);
    }

    private static Format EndpointToFormat(String endpoint) {
        InitializeLookups();

        return EndpointFormatLookup.get(endpoint);
    }

    private static String CharacteristicTypeToEndpoint(String characteristicType) {
        InitializeLookups();

        return CharacteristicTypeEndpointLookup.get(characteristicType);
    }

    /**
     * Synchronized, so concurrent first callers wait while one thread fills the tables. Once all
     * three maps exist, the method returns at once.
     */
    private synchronized static void InitializeLookups() {
        if (CharacteristicTypeEndpointLookup != null &&
            EndpointFormatLookup != null &&
            EndpointServiceInformationLookup != null) {
            return;
        }

        CharacteristicTypeEndpointLookup = new HashMap<>();
        EndpointServiceInformationLookup = new HashMap<>();
        EndpointFormatLookup = new HashMap<>();

        // Light bulb service
        AddEndpointLookup(Endpoints.OnOffEndpoint, "43", "25", new BooleanFormat());
        // The type table matches keys by exact string, so a characteristic's type must use the
        // same spelling and case as registered here to resolve.
        AddEndpointLookup(Endpoints.BrightnessEndpoint, "43", "8", new UInt16Format());
        AddEndpointLookup(Endpoints.HueEndpoint, "43", "13", new UInt16Format());
        AddEndpointLookup(Endpoints.SaturationEndpoint, "43", "2F", new UInt16Format());

        // Color temperature
        AddEndpointLookup(Endpoints.TemperatureEndpoint, "43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD", new UInt16Format());

        // The same endpoint is registered three times. The type table gets three keys pointing at
        // "di", the format table keeps the last format instance, and the service list for "di"
        // grows to three entries.
        AddEndpointLookup(Endpoints.DeviceInformationEndpoint, "3E", "53", new DeviceInformationFormat());
        AddEndpointLookup(Endpoints.DeviceInformationEndpoint, "3E", "52", new DeviceInformationFormat());
        AddEndpointLookup(Endpoints.DeviceInformationEndpoint, "3E", "30", new DeviceInformationFormat());

        // Auto CCT
        AddEndpointLookup(Endpoints.AutoCCTEnable, "43", "100", new BooleanFormat());
        AddEndpointLookup(Endpoints.AutoCCTConfig, "43", "101", new ByteArrayFormat());

        // longitude and latitude
        AddEndpointLookup(Endpoints.LongitudeLatitude, "43", "102", new ByteArrayFormat());

        // Timezone
        AddEndpointLookup(Endpoints.Timezone, "43", "103", new ByteArrayFormat());

        // Time
        AddEndpointLookup(Endpoints.Time, "43", "143", new ByteArrayFormat());

        // Command Interface
        AddEndpointLookup(Endpoints.CommandInterface, "43", "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD", new ByteArrayFormat());

        // Thread
        AddEndpointLookup(Endpoints.ThreadControl,
                          "00000701-0000-1000-8000-0026BB765291",
                          "00000704-0000-1000-8000-0026BB765291", new ByteArrayFormat());

        // These entries use full 128-bit UUID strings for both service and characteristic type,
        // while most light bulb entries use short forms such as "43".
        AddEndpointLookup(Endpoints.ThreadRole,
                          "00000701-0000-1000-8000-0026BB765291",
                          "00000703-0000-1000-8000-0026BB765291", new UInt16Format());

        // Android Paired
        AddEndpointLookup(Endpoints.AndroidPaired, "43", "00", new BooleanFormat());

    }

    /**
     * Registers one characteristic type under an endpoint. Each characteristic type maps to a
     * single endpoint, so a repeated type would overwrite the earlier one. The endpoint's format
     * is replaced on every call, and the service list gains one ServiceInformation per call, in
     * registration order.
     */
    private static void AddEndpointLookup(String endpoint, String serviceType, String characteristicType, Format format) {
        CharacteristicTypeEndpointLookup.put(characteristicType, endpoint);
        EndpointFormatLookup.put(endpoint, format);

        if (EndpointServiceInformationLookup.get(endpoint) == null) {
            EndpointServiceInformationLookup.put(endpoint, new ArrayList<>());
        }

        EndpointServiceInformationLookup.get(endpoint).add(new ServiceInformation(serviceType, characteristicType, format));
    }

    /**
     * Keeps the type that failed to map, possibly the empty string, and builds the message from it
     * when asked.
     */
    public static class UnknownEndpointException extends Exception {
        private String characteristicType;

        public UnknownEndpointException(String characteristicType) {
            this.characteristicType = characteristicType;
        }

        @Override
        public String getMessage() {
            return "Can not determine endpoint for characteristic of type " + characteristicType;
        }
    }
}
