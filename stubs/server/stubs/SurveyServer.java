package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the survey server (library pt.beware.surveys). Serves the survey list (JSON,
 * stubs/data/surveys/list.json) with access_url and send_url on the host asked, each survey
 * (XML, survey_ID.xml) and records each submitted answer set.
 */
public class SurveyServer implements HttpHandler {

    /** One question's answer of a submission: its ids and the user's answer as sent. */
    public static final class Answer {
        public final int group;
        public final int question;
        public final int answer;
        public final String value;

        Answer(int group, int question, int answer, String value) {
            this.group = group;
            this.question = question;
            this.answer = answer;
            this.value = value;
        }

        @Override
        public String toString() {
            return group + "/" + question + "/" + answer + "=" + value;
        }
    }

    /** An answer set as it reached the server. */
    public static final class Submission {
        public final Map<String, String> fields;
        public final List<Answer> answers;

        Submission(Map<String, String> fields, List<Answer> answers) {
            this.fields = fields;
            this.answers = answers;
        }

        /** The user's answer to the given answer id, or null. */
        public String value(int answerId) {
            for (Answer a : answers) {
                if (a.answer == answerId) {
                    return a.value;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return fields + " " + answers;
        }
    }

    private static final List<Submission> SUBMISSIONS = Collections.synchronizedList(new ArrayList<>());

    /** Request=[key=value;...;Answers="...";] with the quotes sent as %22. */
    private static final Pattern FIELD = Pattern.compile("(\\w+)=([^;\\[\\]]*);");
    private static final Pattern QUESTION = Pattern.compile(
            "(?:(?<=%22)|(?<==)|(?<=\\[))(\\d+)%22:%22(\\d+)%22:%22Answer=\\[(.*?)\\]%22;%22");
    private static final Pattern ANSWER = Pattern.compile("(\\d+)%22:%22(.*)");

    /** The answer sets received so far, oldest first. */
    public static List<Submission> submissions() {
        synchronized (SUBMISSIONS) {
            return new ArrayList<>(SUBMISSIONS);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String raw = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = StubServer.query(exchange);
        if (path.endsWith("/Default.aspx") && String.valueOf(query.get("Request")).contains("surveylist=true")) {
            String list = read("list.json");
            StubServer.reply(exchange, 200, "application/json", list.replace("{host}", host));
        } else if (path.equals("/survey") && query.containsKey("id")) {
            File file = StubServer.data("surveys/survey_" + query.get("id").replaceAll("\\D", "") + ".xml");
            if (file.isFile()) {
                StubServer.reply(exchange, 200, "text/xml", Files.readAllBytes(file.toPath()));
            } else {
                StubServer.reply(exchange, 404, "text/plain", "No survey " + query.get("id"));
            }
        } else if (path.equals("/submit") && raw != null && raw.contains("surveyresponse=true")) {
            Submission submission = parse(raw);
            if (submission == null) {
                StubServer.reply(exchange, 400, "text/plain", "Bad answer set");
                return;
            }
            SUBMISSIONS.add(submission);
            System.out.println("[SurveyServer] answer set received: " + submission);
            StubServer.reply(exchange, 200, "text/xml", "<Response><result>true</result><setings><restart>false"
                    + "</restart></setings><errorcode>0</errorcode><errormessage/></Response>");
        } else {
            StubServer.reply(exchange, 404, "text/plain", "Unknown request " + path);
        }
    }

    /** Reads the raw query of a send URL; null when it holds no survey id or no answer. */
    private static Submission parse(String raw) {
        int answersAt = raw.indexOf("Answers=");
        if (answersAt < 0) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher f = FIELD.matcher(raw.substring(0, answersAt));
        while (f.find()) {
            fields.put(f.group(1), StubServer.decode(f.group(2)));
        }
        List<Answer> answers = new ArrayList<>();
        Matcher q = QUESTION.matcher(raw.substring(answersAt));
        while (q.find()) {
            for (String part : q.group(3).split("%22%7C%22")) {
                Matcher a = ANSWER.matcher(part);
                if (!a.matches()) {
                    return null;
                }
                answers.add(new Answer(Integer.parseInt(q.group(1)), Integer.parseInt(q.group(2)),
                        Integer.parseInt(a.group(1)), StubServer.decode(a.group(2))));
            }
        }
        if (!fields.containsKey("IDSurvey") || answers.isEmpty()) {
            return null;
        }
        return new Submission(fields, answers);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(StubServer.data("surveys/" + name).toPath()), StandardCharsets.UTF_8);
    }
}
