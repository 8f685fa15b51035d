/*
 * Drives JSP tags in tests without a container. Page stacks buffered body writers over the mock
 * page's writer and calls each tag's start, body, after-body and end steps in container order.
 * Logs attaches to a log4j logger and records its events until closed. Output that reaches the
 * base writer lands in the mock response, which output reads.
 */
package org.brametro;

import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** Test helpers: a page that nests tags as a JSP container does, and a log4j capture. */
public final class TestSupport {

    private TestSupport() {
    }

    public interface Body {
        void run() throws Exception;
    }

    /** A MockPageContext whose pushBody buffers, so that body tags read what their body wrote. */
    public static class Page extends MockPageContext {
        public final MockHttpServletRequest request;
        public final MockHttpServletResponse response;
        /**
         * The top of this stack is the current writer; when the stack is empty, writes go to the
         * mock page's own writer.
         */
        private final Deque<JspWriter> bodies = new ArrayDeque<JspWriter>();

        public Page() {
            this(new MockHttpServletRequest(), new MockHttpServletResponse());
        }

        public Page(MockHttpServletRequest request, MockHttpServletResponse response) {
            super(new MockServletContext(), request, response);
            this.request = request;
            this.response = response;
        }

        @Override
        public JspWriter getOut() {
            return bodies.isEmpty() ? super.getOut() : bodies.peek();
        }

        @Override
        public BodyContent pushBody() {
            final StringWriter buffer = new StringWriter();
            // getString returns exactly what the buffer holds, and tags such as TCellTag read that
            // from getBodyContent in doEndTag.
            BodyContent body = new MockBodyContent("", buffer) {
                @Override
                public String getString() {
                    return buffer.toString();
                }
            };
            // Pushing makes getOut return this body, so everything the nested content writes is
            // captured here.
            bodies.push(body);
            return body;
        }

        @Override
        public JspWriter popBody() {
            bodies.pop();
            // After popping, getOut gives the enclosing body, or the page writer when no body is
            // left.
            return getOut();
        }

        /** Runs a tag's life cycle around the body, as generated JSP code does. */
        public void run(Tag tag, Tag parent, Body body) throws Exception {
            // Page context and parent are set before doStartTag because tags find their enclosing
            // tag through the parent chain, as findAncestorWithClass does.
            tag.setPageContext(this);
            tag.setParent(parent);
            int start = tag.doStartTag();
            if (start != Tag.SKIP_BODY) {
                // Only EVAL_BODY_BUFFERED pushes a body; with EVAL_BODY_INCLUDE the body writes
                // straight to the current writer, as TRTag expects.
                boolean buffered = start == BodyTag.EVAL_BODY_BUFFERED;
                if (buffered) {
                    ((BodyTag) tag).setBodyContent(pushBody());
                    ((BodyTag) tag).doInitBody();
                }
                // The body runs at least once and repeats while an iteration tag's doAfterBody
                // answers EVAL_BODY_AGAIN.
                do {
                    body.run();
                } while (tag instanceof IterationTag && ((IterationTag) tag).doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
                // Popping before doEndTag sends the end tag's own markup to the enclosing writer
                // rather than into its body buffer.
                if (buffered) {
                    popBody();
                }
            }
            tag.doEndTag();
        }

        public void run(Tag tag, Tag parent) throws Exception {
            run(tag, parent, () -> { });
        }

        public void text(String text) throws Exception {
            getOut().print(text);
        }

        public String output() throws Exception {
            return response.getContentAsString();
        }
    }

    /** Captures what a log4j logger receives while attached. */
    public static class Logs extends AppenderSkeleton implements AutoCloseable {
        public final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
        private final Logger logger;

        /**
         * Attaches at construction; use it in try-with-resources so that close removes the
         * appender again.
         */
        public Logs(Logger logger) {
            this.logger = logger;
            logger.addAppender(this);
        }

        @Override
        protected void append(LoggingEvent event) {
            events.add(event);
        }

        /** Each event as "LEVEL message". */
        public List<String> lines() {
            List<String> lines = new ArrayList<String>();
            for (LoggingEvent e : events) {
                lines.add(e.getLevel() + " " + e.getRenderedMessage());
            }
            return lines;
        }

        @Override
        public void close() {
            logger.removeAppender(this);
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    }
}
