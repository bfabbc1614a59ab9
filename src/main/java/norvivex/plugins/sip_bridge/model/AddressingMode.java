/*
 * Gives the three ways to address a TETRA call target, with no data of their own.
 */
package norvivex.plugins.sip_bridge.model;

/**
 * How a TETRA call target is addressed: a TETRA SSI, or, through the SSB subsystem, a vehicle
 * (FZG) or route-run number. The rules of each mode are in TetraAddressFormatter.
 */
public enum AddressingMode {
    TETRA,
    FZG,
    ROUTE_RUN
}
