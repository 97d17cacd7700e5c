// Replacement of the baseio library, written for this project from its callers; not the original.
package org.beltalix.baseio.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.beltalix.baseio.database.query.MariaDBQueryProvider;
import org.beltalix.baseio.database.query.interfaces.QueryProvider;
import org.beltalix.baseio.database.query.interfaces.UpdateQuery;

/**
 * One JDBC connection. Every statement, synchronous or not, runs on one worker thread in the order
 * it was issued, so a query sees all earlier asynchronous writes. The worker ends when idle, so a
 * program ends by itself once its writes are done.
 */
public class DatabaseConnector
{
	private static final Logger logger = Logger.getLogger("org.beltalix.baseio");
	
	private final Connection connection;
	private final QueryProvider queryProvider = new MariaDBQueryProvider();
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	
	public DatabaseConnector(String jdbcUrl, String user, String password) throws SQLException
	{
		connection = DriverManager.getConnection(jdbcUrl, user, password);
		worker.allowCoreThreadTimeOut(true);
	}
	
	public QueryProvider getQueryProvider()
	{
		return queryProvider;
	}
	
	public boolean checkTableExistence(String table)
	{
		return !await(() -> query("SELECT 1 FROM information_schema.tables WHERE table_name = ? AND table_schema = DATABASE()", table)).isEmpty();
	}
	
	/**
	 * Maps each column name to that column's values, one per row; empty when there are no rows or
	 * the query fails.
	 */
	public Map<String, List<Object>> executeQuery(String query)
	{
		return await(() -> query(query));
	}
	
	/**
	 * Returns the number of rows changed, or -1 when the statement fails.
	 */
	public int executeUpdate(String query)
	{
		return await(() -> update(query));
	}
	
	/**
	 * Queues the statement and returns at once; the callback, if any, gets the result of
	 * executeUpdate.
	 */
	public void executeUpdateAsynchron(UpdateQuery query, IntConsumer callback)
	{
		worker.execute(() ->
		{
			int count = update(query.toString(), query.getParameters().toArray());
			
			if (callback != null)
			{
				callback.accept(count);
			}
		});
	}
	
	private <R> R await(Callable<R> task)
	{
		try
		{
			return worker.submit(task).get();
		}
		catch (InterruptedException | ExecutionException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	private PreparedStatement prepare(String sql, Object... parameters) throws SQLException
	{
		PreparedStatement statement = connection.prepareStatement(sql);
		
		for (int i = 0; i < parameters.length; i++)
		{
			statement.setObject(i + 1, parameters[i]);
		}
		
		return statement;
	}
	
	private Map<String, List<Object>> query(String sql, Object... parameters)
	{
		Map<String, List<Object>> columns = new LinkedHashMap<>();
		
		try (PreparedStatement statement = prepare(sql, parameters); ResultSet rows = statement.executeQuery())
		{
			ResultSetMetaData meta = rows.getMetaData();
			
			while (rows.next())
			{
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					columns.computeIfAbsent(meta.getColumnName(i), name -> new ArrayList<>()).add(rows.getObject(i));
				}
			}
		}
		catch (SQLException ex)
		{
			logger.log(Level.WARNING, "Query failed: " + sql, ex);
			columns.clear();
		}
		
		return columns;
	}
	
	private int update(String sql, Object... parameters)
	{
		try (PreparedStatement statement = prepare(sql, parameters))
		{
			return statement.executeUpdate();
		}
		catch (SQLException ex)
		{
			logger.log(Level.WARNING, "Update failed: " + sql, ex);
			return -1;
		}
	}
}
