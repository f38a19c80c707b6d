/*
 * Feeds single TD entries to the parser and checks the entry kind it returns and the train steps
 * and signal bytes it hands to a collecting handler. Covers filling a missing berth with del,
 * dropping clock steps and unwatched areas, splitting signal data into bytes at hex addresses, and
 * failing on short SG data.
 */
package org.obvibex.railtrackr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TdParserTest {
    private final List<TrainStep> steps = new ArrayList<>();
    private final List<SignalByte> bytes = new ArrayList<>();
    /**
     * Collects every callback so each test can compare the full delivered sequence.
     */
    private final TdParser.Handler handler = new TdParser.Handler() {
        @Override
        public void onTrainStep(TrainStep step) {
            steps.add(step);
        }

        @Override
        public void onSignalByte(SignalByte signalByte) {
            bytes.add(signalByte);
        }
    };

    private TdParser.EntryKind parse(String json) {
        // Single quotes are swapped for double quotes so the JSON can be written inline.
        JsonObject entry = Json.createReader(new StringReader(json.replace('\'', '"'))).readObject();
        return TdParser.parseEntry(entry, handler);
    }

    @Test
    void trainStepsFillTheMissingSideWithDel() {
        assertEquals(TdParser.EntryKind.TRAIN, parse(
                "{'CA_MSG':{'area_id':'Y1','time':'1000','descr':'1A23','from':'0012','to':'0014'}}"));
        // CB has no to field and CC, next, has no from field; each gap is expected as del.
        parse("{'CB_MSG':{'area_id':'Y1','time':'2000','descr':'1A23','from':'0014'}}");
        parse("{'CC_MSG':{'area_id':'Y1','time':'3000','descr':'2B45','to':'0050'}}");
        assertEquals(List.of(new TrainStep("1A23", "Y1", "0012", "0014", 1000),
                new TrainStep("1A23", "Y1", "0014", "del", 2000),
                new TrainStep("2B45", "Y1", "del", "0050", 3000)), steps);
    }

    @Test
    void clockStepsAndUnwatchedAreasAreDropped() {
        // A step to CLCK still reports TRAIN, yet no step reaches the handler.
        assertEquals(TdParser.EntryKind.TRAIN,
                parse("{'CC_MSG':{'area_id':'Y1','time':'1','descr':'1A23','to':'CLCK'}}"));
        parse("{'CA_MSG':{'area_id':'Y1','time':'1','descr':'1A23','from':'1','to':'DATE'}}");
        parse("{'CA_MSG':{'area_id':'ZZ','time':'1','descr':'1A23','from':'1','to':'2'}}");
        parse("{'SF_MSG':{'area_id':'ZZ','time':'1','address':'01','data':'FF'}}");
        assertEquals(TdParser.EntryKind.UNKNOWN, parse("{'XX_MSG':{}}"));
        assertTrue(steps.isEmpty());
        assertTrue(bytes.isEmpty());
    }

    @Test
    void signalMessagesGiveBytesAtTheirHexAddresses() {
        // Address 1A is 26 and data 0F is 15.
        assertEquals(TdParser.EntryKind.SIGNAL,
                parse("{'SF_MSG':{'area_id':'Y1','time':'5','address':'1A','data':'0F'}}"));
        // Eight hex digits of SG data become four bytes at addresses 4 to 7, one per digit pair.
        parse("{'SG_MSG':{'area_id':'Y1','time':'6','address':'04','data':'01020304'}}");
        parse("{'SH_MSG':{'area_id':'Y1','time':'7','address':'10','data':'A0B0C0D0'}}");
        assertEquals(List.of(new SignalByte("Y1", 26, 15, 5),
                new SignalByte("Y1", 4, 1, 6), new SignalByte("Y1", 5, 2, 6),
                new SignalByte("Y1", 6, 3, 6), new SignalByte("Y1", 7, 4, 6),
                new SignalByte("Y1", 16, 0xA0, 7), new SignalByte("Y1", 17, 0xB0, 7),
                new SignalByte("Y1", 18, 0xC0, 7), new SignalByte("Y1", 19, 0xD0, 7)), bytes);
    }

    @Test
    void aShortSgDataStringDeliversNone() {
        // Six hex digits fall short of the four bytes, so parsing throws before any byte is
        // delivered.
        assertThrows(StringIndexOutOfBoundsException.class,
                () -> parse("{'SG_MSG':{'area_id':'Y1','time':'6','address':'04','data':'010203'}}"));
        assertTrue(bytes.isEmpty());
    }
}
