/*
 * Integration tests for dbsync against a live database. Each test drops its tables, builds a
 * Context that creates the missing ones, fills rows through the connector's queued inserts, and
 * checks loading, creating, saving, undoing and deleting through Repository. DatabaseConnector
 * runs every statement of one connector on a single worker in the order issued, so a later query
 * on it sees earlier queued inserts without waiting.
 */
package org.beltalix.persij.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.beltalix.baseio.database.DatabaseConnector;
import org.beltalix.debug.DBMappingTest;
import org.beltalix.debug.Test2;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs dbsync's jobs against the database that DB_URL, DB_USER and DB_PASSWORD name (by default
 * the local MariaDB's database test as root).
 */
class DbSyncTest
{
	/**
	 * books is not a column; it is filled from the sync_book rows whose author holds this author's
	 * id, as the getAll test checks.
	 */
	@DBTable(dbTableName = "sync_author")
	public static class Author
	{
		@DBPrimaryKey
		@DBField(name = "id")
		private int id;
		
		@DBField(name = "name")
		private String name;
		
		@DBField(name = "active")
		private boolean active;
		
		@DBField(name = "score")
		private double score;
		
		@ForeignKeyCollection(target = Book.class)
		private List<Book> books;
	}
	
	@DBTable(dbTableName = "sync_book")
	public static class Book
	{
		@DBPrimaryKey
		@DBField(name = "id")
		private int id;
		
		/**
		 * The Context is expected to turn this into a FOREIGN KEY from sync_book.author to
		 * sync_author.id.
		 */
		@DBForeignKey(target = Author.class)
		@DBField(name = "author")
		private int author;
		
		@DBField(name = "title")
		private String title;
	}
	
	public static class NoTable
	{
		@DBPrimaryKey
		@DBField(name = "id")
		int id;
	}
	
	@DBTable(dbTableName = "sync_nokey")
	public static class NoKey
	{
		@DBField(name = "id")
		int id;
	}
	
	@DBTable(dbTableName = "sync_twokeys")
	public static class TwoKeys
	{
		@DBPrimaryKey
		@DBField(name = "a")
		int a;
		
		@DBPrimaryKey
		@DBField(name = "b")
		int b;
	}
	
	/**
	 * The id is left out, so inserted rows take auto-increment ids 1, 2, and so on in insert
	 * order.
	 */
	private static final String[] AUTHOR_COLUMNS = {"name", "active", "score"};
	private static final String[] BOOK_COLUMNS = {"author", "title"};
	
	private DatabaseConnector connector;
	
	@BeforeEach
	void dropTables() throws SQLException
	{
		connector = newConnector();
		// sync_book is listed before the sync_author it references, so the foreign key does not
		// block the drop.
		connector.executeUpdate("DROP TABLE IF EXISTS sync_book, sync_author, test2, dbmappingtest");
	}
	
	private static DatabaseConnector newConnector() throws SQLException
	{
		return new DatabaseConnector(setting("DB_URL", "jdbc:mariadb://localhost:3306/test"),
				setting("DB_USER", "root"), setting("DB_PASSWORD", ""));
	}
	
	private static String setting(String name, String fallback)
	{
		// An unset variable falls back to the default; for example, no DB_USER gives root.
		return Objects.requireNonNullElse(System.getenv(name), fallback);
	}
	
	private void insert(String table, String[] columns, Object... values)
	{
		// The insert is only queued; null means no callback, and its failure shows only as a
		// logged warning.
		connector.executeUpdateAsynchron(connector.getQueryProvider().createInsertQuery().into(table).columns(columns).row(values), null);
	}
	
	private Context newContext()
	{
		return new Context(connector, Author.class, Book.class);
	}
	
	private List<Author> reloadAuthors()
	{
		return newContext().getRepository(Author.class).getAll();
	}
	
	private static List<String> titles(Author author)
	{
		return author.books.stream().map(book -> book.title).toList();
	}
	
	private String createStatement(String table)
	{
		// SHOW CREATE TABLE gives one row whose "Create Table" column holds the table's DDL text.
		return (String)connector.executeQuery("SHOW CREATE TABLE " + table).get("Create Table").get(0);
	}
	
	@Test
	void contextCreatesMissingTablesWithTheirKeys()
	{
		new Context(connector, Test2.class, DBMappingTest.class);
		newContext();
		
		assertTrue(connector.checkTableExistence("test2"));
		assertFalse(createStatement("test2").contains("FOREIGN KEY"));
		// An int primary key is expected to become an auto-increment INT(11), and a String field
		// to become TEXT NOT NULL.
		assertTrue(createStatement("sync_author").contains("`id` int(11) NOT NULL AUTO_INCREMENT"));
		String book = createStatement("sync_book");
		assertTrue(book.contains("`title` text NOT NULL"), book);
		assertTrue(book.contains("FOREIGN KEY (`author`) REFERENCES `sync_author` (`id`)"), book);
	}
	
	@Test
	void getAllGivesLoadedRowsWithTheirForeignKeyCollections()
	{
		// This Context only creates the tables; reloadAuthors later builds a fresh one that loads
		// what the inserts wrote.
		newContext();
		insert("sync_author", AUTHOR_COLUMNS, "Ann", true, 1.5);
		insert("sync_author", AUTHOR_COLUMNS, "Bob", false, 0.0);
		// Ann gets id 1 and Bob id 2, so First and Third belong to Ann and Second to Bob.
		insert("sync_book", BOOK_COLUMNS, 1, "First");
		insert("sync_book", BOOK_COLUMNS, 2, "Second");
		insert("sync_book", BOOK_COLUMNS, 1, "Third");
		
		List<Author> authors = reloadAuthors();
		
		assertEquals(2, authors.size());
		Author ann = authors.get(0);
		assertEquals("Ann", ann.name);
		assertTrue(ann.active);
		assertEquals(1.5, ann.score);
		assertEquals(List.of("First", "Third"), titles(ann));
		assertEquals(List.of("Second"), titles(authors.get(1)));
	}
	
	@Test
	void createNewInsertsARowWithTheNextId()
	{
		Repository<Author> authors = newContext().getRepository(Author.class);
		
		Author first = authors.createNew();
		Author second = authors.createNew();
		
		// Ids count up from 1 in an empty table, and a new row's String field starts as an empty
		// string both in the object and in the stored row.
		assertEquals(1, first.id);
		assertEquals(2, second.id);
		assertEquals("", second.name);
		List<Author> rows = reloadAuthors();
		assertEquals(2, rows.size());
		assertEquals("", rows.get(1).name);
		
		// With the table gone the insert fails, and createNew is expected to return null rather
		// than throw.
		connector.executeUpdate("DROP TABLE sync_book, sync_author");
		assertNull(authors.createNew());
	}
	
	@Test
	@Timeout(10)
	void createNewFromTwoClientsGivesEachTheIdOfItsOwnRow() throws Exception
	{
		Repository<Author> mine = newContext().getRepository(Author.class);
		// Its own connector opens a second connection, as a second client would.
		Repository<Author> theirs = new Context(newConnector(), Author.class, Book.class).getRepository(Author.class);
		// The lock holds both inserts back until both clients have read the next id.
		DatabaseConnector locker = newConnector();
		locker.executeUpdate("LOCK TABLES sync_author WRITE");
		
		ExecutorService clients = Executors.newFixedThreadPool(2);
		Future<Author> first = clients.submit(mine::createNew);
		Future<Author> second = clients.submit(theirs::createNew);
		clients.shutdown();
		// Polls the server's process list until both clients' INSERT statements are waiting; only
		// then does unlocking let them race.
		while (locker.executeQuery("SELECT ID FROM information_schema.processlist WHERE info LIKE 'INSERT INTO sync_author%'").getOrDefault("ID", List.of()).size() < 2)
		{
			Thread.sleep(50);
		}
		locker.executeUpdate("UNLOCK TABLES");
		
		// Each client must get back the id of the row it really inserted, and the table must hold
		// exactly those two ids.
		assertNotEquals(first.get().id, second.get().id);
		assertEquals(Set.of(first.get().id, second.get().id), reloadAuthors().stream().map(author -> author.id).collect(Collectors.toSet()));
	}
	
	@Test
	void saveChangesWritesChangedRowsButNotAChangedPrimaryKey()
	{
		newContext();
		insert("sync_author", AUTHOR_COLUMNS, "Ann", true, 1.5);
		Context context = newContext();
		Repository<Author> authors = context.getRepository(Author.class);
		Author loaded = authors.getAll().get(0);
		Author created = authors.createNew();
		
		// The apostrophe must reach the stored row intact.
		loaded.name = "O'Brien";
		// A changed primary key is expected to be refused: after detectChanges the object is back
		// at id 1, and the row keeps id 1.
		loaded.id = 99;
		created.score = 2.5;
		
		assertTrue(context.detectChanges());
		assertEquals(1, loaded.id);
		// getChanged lists the loaded author before the created one; saveChanges then reports two
		// written objects, and nothing is left pending.
		assertEquals(List.of(loaded, created), authors.getChanged());
		assertEquals(2, context.saveChanges());
		assertFalse(context.detectChanges());
		List<Author> rows = reloadAuthors();
		assertEquals("O'Brien", rows.get(0).name);
		assertEquals(1, rows.get(0).id);
		assertEquals(2.5, rows.get(1).score);
	}
	
	@Test
	void undoChangesRestoresTheLoadedValues()
	{
		newContext();
		insert("sync_author", AUTHOR_COLUMNS, "Ann", true, 1.5);
		Context context = newContext();
		Author ann = context.getRepository(Author.class).getAll().get(0);
		
		ann.name = "Changed";
		ann.active = false;
		
		// The count is one changed object, not its two changed fields, and both fields return to
		// their loaded values.
		assertEquals(1, context.undoChanges());
		assertEquals("Ann", ann.name);
		assertTrue(ann.active);
		assertFalse(context.detectChanges());
	}
	
	@Test
	void deleteDropsTheObjectAndItsRow()
	{
		newContext();
		insert("sync_author", AUTHOR_COLUMNS, "Ann", true, 1.5);
		insert("sync_book", BOOK_COLUMNS, 1, "First");
		insert("sync_book", BOOK_COLUMNS, 1, "Second");
		Repository<Book> books = newContext().getRepository(Book.class);
		
		// Deletes First; a fresh Context then finds only Second among Ann's books, so the row is
		// gone, not just the object.
		books.delete(books.getAll().get(0));
		
		assertEquals(1, books.getAll().size());
		assertEquals(List.of("Second"), titles(reloadAuthors().get(0)));
	}
	
	@Test
	void invalidMappingsAreRefused()
	{
		// Only Book is registered, so resolving a foreign key to Author finds no repository and
		// throws.
		Context context = new Context(connector, Book.class);
		
		assertNull(context.createRepository(NoTable.class));
		assertThrows(MissingPrimaryKeyException.class, () -> new Repository<>(NoKey.class, context, connector));
		assertThrows(MultiplePrimaryKeyException.class, () -> new Repository<>(TwoKeys.class, context, connector));
		assertThrows(MissingRepositoryException.class,
				() -> context.getRepository(Book.class).resolveForeignKey(Author.class, new Author()));
	}
}
