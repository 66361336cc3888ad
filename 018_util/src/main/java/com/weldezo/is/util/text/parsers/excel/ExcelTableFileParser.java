/*
 * Reads a tab-separated text file, decoded as ISO-8859-1, row by row and passes each cell's text
 * to a CellHandler that builds the result. doParse peeks for a remaining character before each
 * row. parseRow calls startRow, then setCell once per cell, then endRow. collectEntry reads one
 * cell, unescaping a leading quoted part, and cleanup consumes the separator after it. Failures
 * while reading a cell and from startRow or endRow go to the row error handler, failures from
 * setCell go to the cell error handler, and a row that had a read failure is not ended.
 */
package com.weldezo.is.util.text.parsers.excel;

import com.weldezo.is.util.BOMInputStreamReader;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingContext;
import com.weldezo.is.util.text.ParsingErrorHandler;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.Scanner;
import com.weldezo.is.util.text.parsers.ThrowingParsingErrorHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/*
 * Tab-separated table file parser that supports quotes. A quoted cell starts with a double quote and ends
 * with a double quote (for example, "abcd"). The following special sequences are supported:
 * "" - expanded into a single quote (for example, "a ""b"" c" will be expanded into a "b" c)
 * tab - indicates end of cell
 * return or newline - indicates end of row
 */


public class ExcelTableFileParser<T> implements Parser<T> {

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(ExcelTableFileParser.class.getName());

    /**
     * Lookup tables indexed by char codes 0 to 0xff; ISO-8859-1 decoding keeps every char read
     * within that range. UNQUOTED accepts anything but tab, CR and LF, QUOTED accepts anything but
     * the double quote, and CRLF accepts only CR and LF.
     */
    private static final boolean[] UNQUOTED = new boolean[0x100];
    private static final boolean[] QUOTED = new boolean[0x100];
    private static final boolean[] CRLF = new boolean[0x100];

    /**
     * CR holds '\n' and LF holds '\r'; cleanup tests for both, so either line break ends a row.
     */
    private static final char CR = '\n';
    private static final char LF = '\r';
    private static final char DOUBLE_QUOTE = '"';
    private static final char EOL = '\n';
    private static final char TAB = '\t';

    static {
        Scanner.setChars(QUOTED, (char) 0, (char) 0xff, true);
        Scanner.setChars(QUOTED, "\"", false);
        Scanner.setChars(UNQUOTED, (char) 0, (char) 0xff, true);
        Scanner.setChars(UNQUOTED, "\t\r\n", false);
        Scanner.setChars(CRLF, "\r\n", true);
    }

    @NotNull
    private final Factory<? extends CellHandler<T>> handlerFactory;
    /**
     * rowErrorHandler receives failures from reading cells and from startRow and endRow;
     * cellErrorHandler receives only failures thrown by CellHandler.setCell.
     */
    private final ParsingErrorHandler rowErrorHandler;
    private final ParsingErrorHandler cellErrorHandler;

    public static <T> ExcelTableFileParser<T> create(@NotNull final CellHandler<T> handler) {
        final ParsingErrorHandler errorHandler = new ThrowingParsingErrorHandler();
        return create(handler, errorHandler);
    }

    public static <T> ExcelTableFileParser<T> create(@NotNull final CellHandler<T> handler, @NotNull ParsingErrorHandler rowErrorHandler) {
        final ParsingErrorHandler cellErrorHandler = new ThrowingParsingErrorHandler();
        return create(handler, rowErrorHandler, cellErrorHandler);
    }

    public static <T> ExcelTableFileParser<T> create(@NotNull final CellHandler<T> handler, @NotNull ParsingErrorHandler rowErrorHandler, @NotNull ParsingErrorHandler cellErrorHandler) {
        // The wrapping factory returns the same handler instance on every call, so repeated parses
        // share that one handler.
        Factory<CellHandler<T>> factory = new Factory<CellHandler<T>>() {
            @Override
            @NotNull
            public CellHandler<T> getProduct() {
                return handler;
            }
        };
        return create(factory, rowErrorHandler, cellErrorHandler);
    }

    public static <T> ExcelTableFileParser<T> create(@NotNull final Factory<? extends CellHandler<T>> handlerFactory, @NotNull ParsingErrorHandler rowErrorHandler, @NotNull ParsingErrorHandler cellErrorHandler) {
        return new ExcelTableFileParser<T>(handlerFactory, rowErrorHandler, cellErrorHandler);
    }

    /**
     * rawErrorHandler is used as the row error handler.
     */
    public static <T> ExcelTableFileParser<T> create(@NotNull final Factory<? extends CellHandler<T>> handlerFactory, @NotNull ParsingErrorHandler rawErrorHandler) {
        final ParsingErrorHandler cellErrorHandler = new ThrowingParsingErrorHandler();
        return new ExcelTableFileParser<T>(handlerFactory, rawErrorHandler, cellErrorHandler);
    }

    public static <T> ExcelTableFileParser<T> create(@NotNull final Factory<? extends CellHandler<T>> handlerFactory) {
        final ParsingErrorHandler errorHandler = new ThrowingParsingErrorHandler();
        return create(handlerFactory, errorHandler);
    }

    protected ExcelTableFileParser(@NotNull Factory<? extends CellHandler<T>> handlerFactory, @NotNull ParsingErrorHandler rowErrorHandler) {
        this(handlerFactory, rowErrorHandler, new ThrowingParsingErrorHandler());
    }

    protected ExcelTableFileParser(@NotNull Factory<? extends CellHandler<T>> handlerFactory, @NotNull ParsingErrorHandler rowErrorHandler, @NotNull ParsingErrorHandler cellErrorHandler) {
        this.handlerFactory = handlerFactory;
        this.rowErrorHandler = rowErrorHandler;
        this.cellErrorHandler = cellErrorHandler;
    }

    @Override
    public T parse(@NotNull String value) throws ParsingException {
        try {
            return doParse(value);
        } catch (IOException e) {
            // I/O failures, including a file that cannot be opened, become ParsingException code 4
            // carrying the file name.
            throw new ParsingException(4, value, e);
        }
    }

    private T doParse(String fileName) throws IOException, ParsingException {
        final FileInputStream fileStream = new FileInputStream(fileName);
        LineNumberReader in = null;
        try {
            Reader reader = new BOMInputStreamReader(fileStream, "ISO-8859-1");
            // A handler is taken from the factory once per parse; complete() is called on it after
            // the last row, and its product is returned.
            final CellHandler<T> cellHandler = handlerFactory.getProduct();
            in = new LineNumberReader(reader);
            final ParsingContext context = new FileParsingContext(fileName, in);
            // raw counts rows from 0 and is passed on as the row index. nextChar only peeks, so
            // parsing stops exactly at end of file, and an empty file produces no rows before
            // complete().
            int raw = 0;
            while (Scanner.nextChar(in) != Scanner.EOF) {
                parseRow(raw, cellHandler, context, in);
                raw++;
            }
            cellHandler.complete();
            return cellHandler.getProduct();
        } finally {
            // Once the LineNumberReader exists it is the one closed; before that, only the file
            // stream exists to close.
            if (in != null) {
                in.close();
            } else {
                fileStream.close();
            }
        }
    }

    private void parseRow(int row, @NotNull CellHandler<T> cellHandler, @NotNull ParsingContext context, Reader reader) throws ParsingException, IOException {
        startRow(cellHandler, row, context);
        boolean hadErrors = false;
        final StringBuilder buffer = new StringBuilder();
        int col = 0;
        // cells are read until something other than a tab ends one
        int status = TAB;
        // status starts as TAB so that at least one cell is read. Each cell ended by a tab loops
        // again, while a line break (reported as EOL) or EOF ends the row. Example: "a\tb\n" gives
        // "a" at column 0 and "b" at column 1.
        while (status == TAB) {
            try {
                // If collectEntry throws, setCell is skipped for that column, but status keeps its
                // TAB value and col still advances, so reading goes on with the next cell.
                status = collectEntry(reader, buffer);
                setCell(cellHandler, row, col, buffer.toString(), context);
            } catch (ParsingException e) {
                // A ParsingException that escapes setCell because cellErrorHandler rethrew it is
                // also caught here, so it reaches rowErrorHandler and marks the row as failed.
                handleRawError(context, e);
                hadErrors = true;
            }
            // The buffer is shared by all cells of the row and is cleared after each one,
            // including after a failure, so partial text never carries into the next cell.
            buffer.setLength(0);
            col++;
        }
        // Failures from startRow, and cell errors that cellErrorHandler absorbs, do not set
        // hadErrors, so such a row is still ended.
        if (hadErrors) {
            LOGGER.warning(context + ": row ignored because of previous errors");
        } else {
            endRow(cellHandler, row, context);
        }
    }

    private void startRow(@NotNull CellHandler<T> cellHandler, int row, @NotNull ParsingContext context) throws ParsingException {
        try {
            cellHandler.startRow(row);
        } catch (ParsingException e) {
            handleRawError(context, e);
        }
    }

    private void endRow(@NotNull CellHandler<T> cellHandler, int row, @NotNull ParsingContext context) throws ParsingException {
        try {
            cellHandler.endRow(row);
        } catch (ParsingException e) {
            handleRawError(context, e);
        }
    }

    private void setCell(@NotNull CellHandler<?> cellHandler, int row, int col, @NotNull String value, @NotNull ParsingContext context) throws ParsingException {
        try {
            cellHandler.setCell(row, col, value);
        } catch (ParsingException e) {
            handleCellError(context, e);
        }
    }

    private void handleCellError(ParsingContext context, ParsingException e) throws ParsingException {
        cellErrorHandler.handleError(context, e);
    }

    private void handleRawError(ParsingContext context, ParsingException e) throws ParsingException {
        rowErrorHandler.handleError(context, e);
    }

    /**
     * A cell that starts with a double quote has its quoted part unescaped first. Any unquoted
     * text that follows, up to a tab, line break or EOF, is appended to the same cell. Example:
     * "ab"cd gives abcd.
     */
    private static int collectEntry(Reader in, StringBuilder buffer) throws IOException, ParsingException {
        int status = Scanner.nextChar(in);
        if (status == DOUBLE_QUOTE) {
            collectQuoted(in, buffer);
        }
        status = Scanner.collectWhile(in, buffer, UNQUOTED, true);
        return cleanup(in, status);
    }

    /**
     * Consumes the separator after a cell and reports what ended it: TAB, EOL or EOF.
     */
    private static int cleanup(Reader in, int status) throws IOException, ParsingException {
        if (status == CR || status == LF) {
            // consecutive line breaks end the row together, so empty lines are skipped
            Scanner.skipWhile(in, CRLF, false);
            // Reporting every line break as EOL ('\n') gives parseRow a single non-TAB value that
            // ends the row.
            status = EOL;
        } else if (status == TAB) {
            // skipOne succeeds here because the char just peeked is a tab; the next char it
            // returns is not needed.
            Scanner.skipOne(in, TAB);
        } else {
            // only EOF allowed here
            assert status == Scanner.EOF : status;
        }
        return status;
    }

    /**
     * Starts with the opening quote still unread. Each pass collects text up to the next quote,
     * consumes that quote and peeks at the char after it. A second quote is an escaped "" and adds
     * one quote to the cell; anything else ends the quoted part. Example: "a ""b"" c" gives a "b"
     * c.
     */
    private static int collectQuoted(Reader in, StringBuilder buffer) throws IOException, ParsingException {
        Scanner.skipOne(in, DOUBLE_QUOTE);
        int status;
        while (true) {
            status = Scanner.collectWhile(in, buffer, QUOTED, true);

            // closing quote missing
            if (status == Scanner.EOF) {
                throw new ParsingException(2, "", null);
            }

            // skipOne consumes the quote that was just found and returns the following char
            // without consuming it.
            status = Scanner.skipOne(in, DOUBLE_QUOTE);

            // 2 quotes or 1 quote?
            if (status != DOUBLE_QUOTE) {
                break;
            }
            // skip one quote and collect the other
            Scanner.skipOne(in, DOUBLE_QUOTE);
            buffer.append(DOUBLE_QUOTE);
        }

        // Returns the char after the closing quote, unconsumed, or EOF; collectEntry ignores this
        // value and reads that char again.
        return status;
    }


}
