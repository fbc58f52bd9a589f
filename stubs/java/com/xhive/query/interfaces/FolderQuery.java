// Stand-in for the XML database API (see README): runs an XQuery in BaseX with the documents in and
// under a library folder as its context and the folder as its base URI, so doc('name.xml') is a
// document of that library. With WRITEBACK, updating expressions are written back to the files.
package com.xhive.query.interfaces;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.basex.core.Context;
import org.basex.core.MainOptions;
import org.basex.query.QueryException;
import org.basex.query.QueryProcessor;
import org.basex.query.value.item.Item;
import org.basex.util.Token;

public final class FolderQuery {

    private static final Context CONTEXT = new Context();

    static {
        CONTEXT.options.set(MainOptions.WRITEBACK, true);
    }

    private FolderQuery() {
    }

    public static XhiveXQueryResultIf execute(File folder, String query) {
        String uri = folder.toURI().toString();
        List<XhiveXQueryValueIf> values = new ArrayList<XhiveXQueryValueIf>();
        try (QueryProcessor documents = new QueryProcessor("declare variable $uri external; collection($uri)", CONTEXT);
             QueryProcessor qp = new QueryProcessor(query, uri, CONTEXT, null)) {
            qp.context(documents.variable("uri", uri).value());
            for (Item item : qp.value()) {
                values.add(new StringValue(Token.string(item.string(null))));
            }
        } catch (QueryException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        Iterator<XhiveXQueryValueIf> items = values.iterator();
        return new XhiveXQueryResultIf() {
            public boolean hasNext() {
                return items.hasNext();
            }

            public XhiveXQueryValueIf next() {
                return items.next();
            }
        };
    }

    private record StringValue(String asString) implements XhiveXQueryValueIf {
        @Override
        public String toString() {
            return asString;
        }
    }
}
