/*
 * Models a program for the kart's on-board interpreter as an ordered list of instructions, each an
 * opcode plus a 12-bit operand. The list can be filled directly, through the fluent Builder, from
 * an XML file in app-private storage or from an Android Bundle. Every entry path goes through the
 * same validity check, so entries that fail it are dropped without an error. A register variant
 * packs a 2-bit sub-opcode and a 10-bit value into the operand field. getKartVMInstructions turns
 * the list into encoded words, one per instruction, in list order.
 */
package ch.sysatec.kart;

import android.content.Context;
import android.os.Bundle;

import ch.sysatec.utils.Limits;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KartSequence {
    /**
     * Program order matters: the jump built by Builder.jump uses a position in this list as its
     * operand.
     */
    private final List<Instruction> instructions = new LinkedList<>();

    /**
     * The Builder constructor is private, so this static method is the only way to get one; each
     * call returns an independent builder.
     */
    public static Builder Builder() {
        return new Builder();
    }

    public int size() {
        return this.instructions.size();
    }

    /**
     * Out-of-range indices such as -1 or size() give null instead of throwing, so callers must
     * check the result.
     */
    public Instruction getInstruction(int index) {
        return index >= 0 && index < this.instructions.size() ? this.instructions.get(index) : null;
    }

    public void addInstruction(Instruction.OpCode opcode, short operand) {
        addInstruction(new Instruction(opcode, operand));
    }

    public void addRegisterInstruction(RegisterInstruction.RegisterOpCode registerOpCode, short operand) {
        addInstruction(new RegisterInstruction(registerOpCode, operand));
    }

    /**
     * Null or invalid instructions are skipped without any signal; compare size() before and after
     * if the caller needs to know.
     */
    public void addInstruction(Instruction instruction) {
        if (instruction != null && instruction.isValid()) {
            this.instructions.add(instruction);
        }
    }

    public void insertInstruction(int index, Instruction.OpCode opcode, short operand) {
        insertInstruction(index, new Instruction(opcode, operand));
    }

    public void insertRegisterInstruction(int index, RegisterInstruction.RegisterOpCode registerOpCode, short operand) {
        insertInstruction(index, new RegisterInstruction(registerOpCode, operand));
    }

    /**
     * The validity check runs before the index is used. A valid instruction at an index outside
     * 0..size() makes LinkedList throw IndexOutOfBoundsException, while an invalid one returns
     * quietly whatever the index.
     */
    public void insertInstruction(int index, Instruction instruction) {
        if (instruction != null && instruction.isValid()) {
            this.instructions.add(index, instruction);
        }
    }

    /**
     * An out-of-range index is ignored rather than throwing, matching getInstruction.
     */
    public void removeInstruction(int index) {
        if (index >= 0 && index < this.instructions.size()) {
            this.instructions.remove(index);
        }
    }

    /**
     * Writes a root element with one instruction tag per line to the app-private file name plus
     * ".kartseq", replacing any earlier file of that name; getBytes uses the platform default
     * charset.
     */
    public void save(String filename, Context context) throws IOException {
        FileOutputStream fileOutputStream = context.openFileOutput(filename + ".kartseq", Context.MODE_PRIVATE);
        try {
            fileOutputStream.write("<KartSequence>\n".getBytes());
            for (Instruction instruction : this.instructions) {
                fileOutputStream.write(("    " + instruction.toXmlTag() + "\n").getBytes());
            }
            fileOutputStream.write("</KartSequence>\n".getBytes());
        } finally {
            // Closing in finally releases the file even when a write throws.
            fileOutputStream.close();
        }
    }

    /**
     * Reads a file written by save and rebuilds the list. Unknown tags and attributes are skipped,
     * and the resulting instructions pass through the usual validity filter.
     */
    public static KartSequence load(String filename, Context context) throws IOException, XmlPullParserException {
        KartSequence kartSequence = new KartSequence();
        FileInputStream fileInputStream = context.openFileInput(filename + ".kartseq");
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser work out the charset from the stream itself.
            parser.setInput(fileInputStream, null);
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                // Only Instruction start tags are used; the root element and any text between tags
                // are passed over.
                if (eventType == XmlPullParser.START_TAG && "Instruction".equals(parser.getName())) {
                    Short operand = null;
                    Instruction.OpCode opCode = null;
                    RegisterInstruction.RegisterOpCode registerOpCode = null;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if ("opcode".equals(parser.getAttributeName(i))) {
                            try {
                                // An unknown opcode name aborts the whole load as an IOException,
                                // not just this tag.
                                opCode = Instruction.OpCode.valueOf(parser.getAttributeValue(i));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                throw new IOException("Invalid opcode: " + parser.getAttributeValue(i));
                            }
                        } else if ("operand".equals(parser.getAttributeName(i))) {
                            // A non-numeric operand, or one outside -32768..32767, throws
                            // NumberFormatException, which is not caught here and ends the load.
                            operand = Short.parseShort(parser.getAttributeValue(i));
                        } else if ("registerOpcode".equals(parser.getAttributeName(i))) {
                            // An unknown register sub-opcode name throws IllegalArgumentException
                            // out of load.
                            registerOpCode = RegisterInstruction.RegisterOpCode.valueOf(parser.getAttributeValue(i));
                        }
                    }
                    // A tag missing either the opcode or the operand is skipped. The adds below
                    // still apply isValid, so an out-of-range operand is dropped as well.
                    if (opCode != null && operand != null) {
                        // A MODIFY_REGISTER tag without a registerOpcode attribute is added as a
                        // plain Instruction carrying that opcode.
                        if (opCode == Instruction.OpCode.MODIFY_REGISTER && registerOpCode != null) {
                            kartSequence.addRegisterInstruction(registerOpCode, operand);
                        } else {
                            kartSequence.addInstruction(opCode, operand);
                        }
                    }
                }
            }
        } finally {
            fileInputStream.close();
        }
        return kartSequence;
    }

    /**
     * Lists the saved sequences by name with the suffix removed, ready to pass to load; for
     * example "demo.kartseq" becomes "demo".
     */
    public static String[] availableSequences(Context context) {
        FilenameFilter fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".kartseq");
            }
        };
        String[] list = context.getFilesDir().list(fileFilter);
        for (int i = 0; i < list.length; i++) {
            list[i] = list[i].replace(".kartseq", "");
        }
        return list;
    }

    public static class Instruction {

        /**
         * The byte values are at most 15, so they fit the top four bits of the 16-bit word built
         * by getKartVMInstruction.
         */
        public enum OpCode {
            NOP((byte) 0), SET_SPEED((byte) 1), SET_ANGLE((byte) 2), DRIVE_LEDS((byte) 3), SET_LED((byte) 4), CLEAR_LED((byte) 5),
            RUN_DISTANCE((byte) 8), RUN_FOR((byte) 9), MODIFY_REGISTER((byte) 13), GOTO_IF_REG_NZ((byte) 14), END((byte) 15);
            private byte opCode;

            OpCode(byte opCode) {
                this.opCode = opCode;
            }

            public byte toByte() {
                return this.opCode;
            }
        }

        private OpCode opCode;
        private short operand;

        public Instruction(OpCode opcode, short operand) {
            this.opCode = opcode;
            this.operand = operand;
        }

        /**
         * The operand must be at least Kart.MINIMAL_SPEED and below 4096, which keeps it inside
         * the 12-bit operand field. The same bounds apply to every opcode.
         */
        boolean isValid() {
            return this.opCode != null && this.operand >= Kart.MINIMAL_SPEED && this.operand < 4096;
        }

        public OpCode getOpCode() {
            return this.opCode;
        }

        public short getOperand() {
            return this.operand;
        }

        /**
         * The new value is not re-checked against isValid, so an instruction that is already
         * stored can be given an operand outside its range.
         */
        public void setOperand(short operand) {
            this.operand = operand;
        }

        /**
         * Opcode goes in bits 12 and up, operand in bits 0-11. Example: SET_SPEED (1) with operand
         * 100 gives (1 << 12) | 100 = 4196 (0x1064).
         */
        int getKartVMInstruction() {
            return ((this.opCode.toByte() & 255) << 12) | (this.operand & 4095);
        }

        /**
         * load reads back the attribute names written here.
         */
        public String toXmlTag() {
            return String.format("<Instruction opcode=\"%s\" operand=\"%s\"/>", this.opCode.toString(), this.operand);
        }

        @Override
        public String toString() {
            // Produces "OPCODE:operand", for example "SET_SPEED:100", which is the form fromString
            // accepts and saveToBundle stores.
            return String.format("%s:%d", this.opCode.toString(), this.operand);
        }

        /**
         * Reverses toString. Two tokens give a plain Instruction, three tokens give a register
         * instruction, and any other shape gives null; the result is not validated here.
         */
        public static Instruction fromString(String string) {
            String[] tokens;
            if (string != null && (tokens = string.split(":")) != null) {
                if (tokens.length == 2) {
                    try {
                        OpCode opcode = OpCode.valueOf(tokens[0]);
                        short operand = Short.parseShort(tokens[1]);
                        return new Instruction(opcode, operand);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                } else if (tokens.length == 3) {
                    try {
                        OpCode opcode = OpCode.valueOf(tokens[0]);
                        // The three-token form is accepted only with MODIFY_REGISTER as the first
                        // token; any other opcode gives null.
                        if (opcode == OpCode.MODIFY_REGISTER) {
                            return new RegisterInstruction(RegisterInstruction.RegisterOpCode.valueOf(tokens[1]), Short.parseShort(tokens[2]));
                        }
                        return null;
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

    /**
     * A MODIFY_REGISTER instruction whose operand field carries a 2-bit sub-opcode in bits 10-11
     * and a 10-bit value in bits 0-9.
     */
    public static class RegisterInstruction extends Instruction {

        public enum RegisterOpCode {
            REGISTER_SET((byte) 0), REGISTER_ADD((byte) 2), REGISTER_SUB((byte) 3);
            private byte opCode;

            RegisterOpCode(byte opCode) {
                this.opCode = opCode;
            }

            public byte toByte() {
                return this.opCode;
            }
        }

        private RegisterOpCode registerOpCode;

        public RegisterInstruction(RegisterOpCode registerOpCode, short operand) {
            // Masking keeps only the low 10 bits, so the sub-opcode bits stay free. Example: 1500
            // becomes 1500 - 1024 = 476, and a negative short also ends up in 0..1023.
            super(OpCode.MODIFY_REGISTER, (short) (operand & 0x3FF));
            this.registerOpCode = registerOpCode;
        }

        public RegisterOpCode getRegisterOpcode() {
            return this.registerOpCode;
        }

        public void setRegisterOpcode(RegisterOpCode registerOpCode) {
            this.registerOpCode = registerOpCode;
        }

        @Override
        public void setOperand(short operand) {
            // The same 10-bit mask as the constructor, so later changes cannot overwrite the
            // sub-opcode bits.
            super.setOperand((short) (operand & 0x3FF));
        }

        @Override
        int getKartVMInstruction() {
            // Example: REGISTER_ADD (2) with value 5 gives 0xD000 | 5 | (2 << 10) = 0xD805 =
            // 55301.
            return super.getKartVMInstruction() | ((this.registerOpCode.toByte() & 0x3) << 10);
        }

        @Override
        public String toXmlTag() {
            // The extra registerOpcode attribute is what load uses to rebuild a
            // RegisterInstruction instead of a plain one.
            return String.format("<Instruction opcode=\"%s\" registerOpcode=\"%s\" operand=\"%s\"/>", getOpCode().toString(), this.registerOpCode.toString(), getOperand());
        }

        @Override
        public String toString() {
            return String.format("%s:%s:%d", getOpCode().toString(), this.registerOpCode.toString(), getOperand());
        }
    }

    /**
     * Stores each instruction's toString form under the key "sequence"; loadFromBundle reads that
     * same key.
     */
    public void saveToBundle(Bundle bundle) {
        String[] sequenceStrings = new String[this.instructions.size()];
        for (int i = 0; i < this.instructions.size(); i++) {
            sequenceStrings[i] = this.instructions.get(i).toString();
        }
        bundle.putStringArray("sequence", sequenceStrings);
    }

    /**
     * A null bundle or a missing key gives an empty sequence. Entries that fail to parse or to
     * validate are skipped one by one rather than failing the whole load.
     */
    public static final KartSequence loadFromBundle(Bundle bundle) {
        String[] sequenceStrings;
        KartSequence kartSequence = new KartSequence();
        if (!(bundle == null || (sequenceStrings = bundle.getStringArray("sequence")) == null)) {
            for (String sequenceString : sequenceStrings) {
                Instruction instruction = Instruction.fromString(sequenceString);
                if (instruction != null && instruction.isValid()) {
                    kartSequence.addInstruction(instruction);
                }
            }
        }
        return kartSequence;
    }

    /**
     * One encoded word per instruction in list order, so a jump operand that counts positions in
     * the list also counts positions in this array.
     */
    int[] getKartVMInstructions() {
        int[] kartVMInstructions = new int[this.instructions.size()];
        for (int i = 0; i < kartVMInstructions.length; i++) {
            kartVMInstructions[i] = this.instructions.get(i).getKartVMInstruction();
        }
        return kartVMInstructions;
    }

    public static class Builder {
        /**
         * Collects instructions until build hands the object over and starts a new one.
         */
        private KartSequence sequenceToConstruct = new KartSequence();

        private Builder() {
        }

        public Builder nop() {
            this.sequenceToConstruct.addInstruction(Instruction.OpCode.NOP, (short) 0);
            return this;
        }

        public Builder drive(int speed) {
            // The speed is clamped to Kart.MINIMAL_SPEED..Kart.MAXIMAL_SPEED before it is cast to
            // short.
            this.sequenceToConstruct.addInstruction(Instruction.OpCode.SET_SPEED, (short) Limits.limit(speed, Kart.MINIMAL_SPEED, Kart.MAXIMAL_SPEED).intValue());
            return this;
        }

        public Builder steer(int position) {
            // The steering angle is clamped to 0..4095, the full 12-bit operand range.
            this.sequenceToConstruct.addInstruction(Instruction.OpCode.SET_ANGLE, (short) Limits.limit(position, 0, 4095).intValue());
            return this;
        }

        public Builder outputs(int values) {
            // Only the low four bits, one per output, are kept; for example 0x13 becomes 3.
            this.sequenceToConstruct.addInstruction(Instruction.OpCode.DRIVE_LEDS, (short) (values & 15));
            return this;
        }

        public Builder ledOn(int index) {
            if (index < 0 || index >= 4) {
                throw new IndexOutOfBoundsException("There are only four LEDs/outputs on the kart (0-3)");
            }
            // SET_LED and CLEAR_LED take a bit mask, not an index: index 2 gives 1 << 2 = 4.
            this.sequenceToConstruct.addInstruction(Instruction.OpCode.SET_LED, (short) (1 << index));
            return this;
        }

        public Builder ledOff(int index) {
            if (index < 0 || index >= 4) {
                throw new IndexOutOfBoundsException("There are only four LEDs/outputs on the kart (0-3)");
            }
            this.sequenceToConstruct.addInstruction(Instruction.OpCode.CLEAR_LED, (short) (1 << index));
            return this;
        }

        public Builder travel(int pulseCount) {
            this.sequenceToConstruct.addInstruction(Instruction.OpCode.RUN_DISTANCE, (short) Limits.limit(pulseCount, 0, 4095).intValue());
            return this;
        }

        public Builder during(int milliseconds) {
            // The operand counts 10 ms units. Example: 1234 ms gives 123, and the upper clamp of
            // 40950 ms gives 4095, the largest 12-bit value.
            this.sequenceToConstruct.addInstruction(Instruction.OpCode.RUN_FOR, (short) (Limits.limit(milliseconds, 0, 40950).intValue() / 10));
            return this;
        }

        public Builder registerSet(short value) {
            // Clamping to 0..1023 keeps the value inside the 10-bit field, so the mask in
            // RegisterInstruction does not change it.
            this.sequenceToConstruct.addRegisterInstruction(RegisterInstruction.RegisterOpCode.REGISTER_SET, Limits.limit(value, (short) 0, (short) 1023).shortValue());
            return this;
        }

        public Builder registerAdd(short value) {
            this.sequenceToConstruct.addRegisterInstruction(RegisterInstruction.RegisterOpCode.REGISTER_ADD, Limits.limit(value, (short) 0, (short) 1023).shortValue());
            return this;
        }

        public Builder registerSub(short value) {
            this.sequenceToConstruct.addRegisterInstruction(RegisterInstruction.RegisterOpCode.REGISTER_SUB, Limits.limit(value, (short) 0, (short) 1023).shortValue());
            return this;
        }

        public Builder jump(int sequenceIndex) {
            // The target must be an instruction that already exists in the builder, so every jump
            // built this way points at itself or at an earlier position.
            if (sequenceIndex < 0 || sequenceIndex >= this.sequenceToConstruct.size()) {
                throw new IndexOutOfBoundsException("Jump destination is outside sequence!");
            }
            this.sequenceToConstruct.addInstruction(Instruction.OpCode.GOTO_IF_REG_NZ, (short) sequenceIndex);
            return this;
        }

        /**
         * Hands over the built sequence and starts an empty one, so later builder calls do not
         * change what was returned.
         */
        public KartSequence build() {
            KartSequence kartSequence = this.sequenceToConstruct;
            this.sequenceToConstruct = new KartSequence();
            return kartSequence;
        }

        public int sequenceSize() {
            return this.sequenceToConstruct.size();
        }
    }
}
