/*
 * Holds a table of Light Talk command-interface codes as hexadecimal strings, each labelled by a
 * constant name, alongside endpoint and TLV payload fields. The constants are package-private
 * instance fields, not static ones, so they are reached through an instance. The no-argument
 * constructor leaves endpoint and payload null.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

import me.jalnerel.jalnerel.homekitclient.tlv.Tlv;

public class CommandInterface {
    /**
     * Codes that share a high byte form groups, such as 0x0701 through 0x0709.
     */
    final String Device_Crashed = "0x0001";
    final String Device_Crash_Count = "0x0002";
    final String Device_Crash_Count_Reset = "0x0003";
    final String Reset_Device = "0x0004";
    final String HAP_Playform_Clock_Restart_Count = "0x0005";
    final String Get_Session_Expiry_Key = "0x0101";
    final String Set_Session_Expiry_Key = "0x0102";
    final String BLE_PATH = "0x0201";
    final String Jalnerel_EUI64 = "0x0202";
    final String Natural_Light_Active = "0x0301";
    final String Set_RGBCW = "0x0401";
    final String RAM_Watermarking = "0x0501";
    final String Display_Scene = "0x0701";
    final String Add_Scene = "0x0702";
    final String List_Scene = "0x0703";
    final String Get_Scene = "0x0704";
    final String Delete_Scene = "0x0705";
    final String Activate_Scene = "0x0706";
    final String Current_Effect = "0x0707";
    final String Display_Temp = "0x0708";
    final String Google_Pulse_API = "0x0709";
    final String LTPUD_Message = "0x0801";

    private String endpoint;
    private Tlv payload;

    public CommandInterface(){}

}
