/*
 * Value type naming one bit at an address in an area; equality and hashing use all three fields,
 * so it can serve as a map key.
 */
package org.obvibex.railtrackr.lib_client;

import java.util.Objects;

public class SigBit {

    private final String areaId;
    private final int addr;
    private final int bit;

    SigBit(String areaId, int addr, int bit) {
        this.areaId = areaId;
        this.addr = addr;
        this.bit = bit;
    }

    public String areaId() {
        return areaId;
    }

    public int addr() {
        return addr;
    }

    public int bit() {
        return bit;
    }

    // Two entries for the same area, address and bit are the same signal bit.
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SigBit))
            return false;
        SigBit other = (SigBit) obj;
        return areaId.equals(other.areaId) && addr == other.addr && bit == other.bit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(areaId, addr, bit);
    }

    @Override
    public String toString() {
        // The address is printed in hex and the bit in decimal, so area X, addr 26, bit 3 prints
        // as "{ SigBit: X=>1a:3 }".
        return String.format("{ SigBit: %s=>%x:%d }",  areaId, addr, bit);
    }
}
