package org.obvibex.railtrackr.lib_client;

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

    @Override
    public String toString() {
        // addr prints in hex and bit in decimal: area "A1", addr 26, bit 3 gives "{ SigBit:
        // A1=>1a:3 }".
        return String.format("{ SigBit: %s=>%x:%d }",  areaId, addr, bit);
    }
}
