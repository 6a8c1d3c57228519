/*
 * Groups seven status sections into one object. Each section starts as a fresh default instance,
 * so a new ServerStatus has no null section until a field is reassigned.
 */
package com.velnenor.xperialink.common.json;

public class ServerStatus {
    public WifiNetwork wifiNetwork = new WifiNetwork();
    public BluetoothNetwork bluetoothNetwork = new BluetoothNetwork();
    public HomeNetwork homeNetwork = new HomeNetwork();
    public Battery battery = new Battery();
    public Permission permission = new Permission();
    public CellularNetwork cellularNetwork = new CellularNetwork();
    public Feature feature = new Feature();
}
