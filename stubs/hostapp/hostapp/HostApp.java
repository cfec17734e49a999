// Stand-in for an application that the Java agent monitors (not part of this project; see the class comment).
package hostapp;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * STAND-IN for an application that the Java agent monitors (not part of this project): a web
 * application on an embedded Jetty with an embedded H2 database. Its requests:
 * <ul>
 * <li>{@code /orders?id=<n>}: reads the order from the database through JDBC, then asks
 * {@code /stock} of this same server over HTTP (Apache HttpClient) and answers both;</li>
 * <li>{@code /stock}: answers a count;</li>
 * <li>{@code /relabel}: writes the items of the orders again in one JDBC batch;</li>
 * <li>{@code /slow?ms=<n>}: answers after that many milliseconds;</li>
 * <li>{@code /fail}: throws an exception.</li>
 * </ul>
 * Start: {@code java -javaagent:<agent jar> ... hostapp.HostApp [port]} (default 8080; 0 takes a
 * free port). It prints the port it listens on.
 */
public class HostApp {

    private static final String DATABASE = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        try (Connection connection = DriverManager.getConnection(DATABASE);
             PreparedStatement create = connection.prepareStatement("create table orders(id int primary key, item varchar(40))")) {
            create.execute();
            for (int id = 1; id <= 3; id++) {
                try (PreparedStatement insert = connection.prepareStatement("insert into orders values (?, ?)")) {
                    insert.setInt(1, id);
                    insert.setString(2, "item" + id);
                    insert.executeUpdate();
                }
            }
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new OrdersServlet()), "/orders");
        context.addServlet(new ServletHolder(new StockServlet()), "/stock");
        context.addServlet(new ServletHolder(new RelabelServlet()), "/relabel");
        context.addServlet(new ServletHolder(new SlowServlet()), "/slow");
        context.addServlet(new ServletHolder(new FailServlet()), "/fail");
        server.setHandler(context);
        server.start();
        System.out.println("Host application listening on port " + connector.getLocalPort());
        server.join();
    }

    /** An order from the database and the stock from /stock over HTTP. */
    public static class OrdersServlet extends HttpServlet {
        private final CloseableHttpClient client = HttpClients.createDefault();

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String item;
            try (Connection connection = DriverManager.getConnection(DATABASE);
                 PreparedStatement query = connection.prepareStatement("select item from orders where id = ?")) {
                query.setInt(1, Integer.parseInt(request.getParameter("id") == null ? "1" : request.getParameter("id")));
                try (ResultSet rows = query.executeQuery()) {
                    item = rows.next() ? rows.getString(1) : "none";
                }
            } catch (SQLException e) {
                throw new IOException(e);
            }
            String stock = "http://localhost:" + request.getLocalPort() + "/stock";
            String count = client.execute(new HttpGet(stock), r -> EntityUtils.toString(r.getEntity()));
            response.getWriter().println(item + " " + count);
        }
    }

    public static class StockServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.getWriter().print("12");
        }
    }

    /** The items of the orders written in one batch of updates. */
    public static class RelabelServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try (Connection connection = DriverManager.getConnection(DATABASE);
                 PreparedStatement update = connection.prepareStatement("update orders set item = ? where id = ?")) {
                for (int id = 1; id <= 3; id++) {
                    update.setString(1, "item" + id);
                    update.setInt(2, id);
                    update.addBatch();
                }
                response.getWriter().println(update.executeBatch().length);
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    public static class SlowServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                Thread.sleep(Long.parseLong(request.getParameter("ms") == null ? "3000" : request.getParameter("ms")));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            response.getWriter().println("slow");
        }
    }

    public static class FailServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            throw new IllegalStateException("order service failed");
        }
    }
}
