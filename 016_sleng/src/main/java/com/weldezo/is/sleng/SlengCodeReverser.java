package com.weldezo.is.sleng;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.collections.CollectionUtil.list;

/**
 * Writes the commands it receives through a SlengCodeGenerator and gives them back last command
 * first. SlengOptimizerFilter reads code in that order, so that a scale reaches it before the open
 * of the layer it scales.
 */
public class SlengCodeReverser extends SlengDelegate {

    private final SlengCodeGenerator generator;
    private final List<byte[]> commands = list();

    public SlengCodeReverser(@NotNull final SlengCodeGenerator generator) {
        super(generator);
        this.generator = generator;
    }

    /**
     * Each command is asked for its Sleng first, so the generator then holds the previous command
     * whole.
     */
    @NotNull
    @Override
    protected Sleng getDelegee() {
        takeCommand();
        return generator;
    }

    @NotNull
    public byte[] getSlengReversed() {
        takeCommand();
        final ByteArrayOutputStream reversed = new ByteArrayOutputStream();
        for (int i = commands.size() - 1; i >= 0; i--) {
            reversed.write(commands.get(i), 0, commands.get(i).length);
        }
        return reversed.toByteArray();
    }

    private void takeCommand() {
        final byte[] command = generator.getCode();
        generator.reset();
        // a command the generator leaves out, such as a comment without doComments, wrote nothing
        if (command.length > 0) {
            commands.add(command);
        }
    }
}
