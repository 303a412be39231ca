/*
 * Exercises EntityDaoMyBatis through a BaseEntityManager subclass against an in-memory H2
 * database. The users table and a MyBatis SqlSessionFactory built from the User mapper are created
 * once for the class. Before each test the table is emptied and refilled with three users through
 * saveAll, so names and ages are the same in every test but ids are not. The tests cover saving
 * with id read-back, full and selective updates, merge, deletes, finders by property, example and
 * QueryParameter with sort and paging, raw SQL with positional parameters, connection release and
 * the wrapping of errors in DaoException.
 */
package org.dormetra.core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSessionFactory;
import org.dormetra.core.dao.impl.EntityDaoMyBatis;
import org.dormetra.core.exception.DaoException;
import org.dormetra.core.query.Page;
import org.dormetra.core.query.PropertyFilter;
import org.dormetra.core.query.QueryParameter;
import org.dormetra.core.service.BaseEntityManager;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class EntityDaoMyBatisTest {

	/**
	 * Handing this manager a factory installs, via setEntityDao, an EntityDaoMyBatis for User with
	 * Long ids.
	 */
	public static class UserManager extends BaseEntityManager<User, Long> {
		@Override
		public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
			setEntityDao(new EntityDaoMyBatis<User, Long>(User.class, sqlSessionFactory));
		}
	}

	/**
	 * Both are built once in createDatabase and shared by every test; the JdbcTemplate resets and
	 * inspects the table without going through the DAO.
	 */
	private static SqlSessionFactory factory;
	private static JdbcTemplate jdbc;
	private UserManager users;
	/**
	 * Saved in this order in fill, which is the order findAll is expected to return; ann's stored
	 * name is "anna".
	 */
	private User tom, ann, bob;

	@BeforeClass
	public static void createDatabase() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive when its last connection closes;
		// DriverManagerDataSource opens a new connection per request, so without it the table
		// would vanish between calls.
		DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:mybatis;DB_CLOSE_DELAY=-1", "sa", "");
		jdbc = new JdbcTemplate(ds);
		// Column names differ from the User properties id, name and age: the property-based
		// finders use the property names, while raw SQL in the tests must use these column names.
		jdbc.execute("create table users (user_id bigint auto_increment primary key, user_name varchar(50), user_age int)");
		SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
		bean.setDataSource(ds);
		bean.setMapperLocations(new Resource[] { new ClassPathResource("org/dormetra/core/dao/User-mapper.xml") });
		// No Spring transaction is ever started in this class, so every DAO call below runs
		// outside one.
		factory = bean.getObject();
	}

	@Before
	public void fill() {
		// Deleting rows does not reset auto_increment, so ids keep growing from test to test;
		// tests read ids from tom, ann and bob instead of assuming numbers.
		jdbc.execute("delete from users");
		// A fresh manager per test; setSqlSessionFactory is what attaches the DAO, so it must come
		// before any other call.
		users = new UserManager();
		users.setSqlSessionFactory(factory);
		tom = new User("tom", 30);
		ann = new User("anna", 25);
		bob = new User("bob", 41);
		// saveAll must write the generated ids back into the three objects, since later tests rely
		// on tom.getId() and ann.getId().
		users.saveAll(Arrays.asList(tom, ann, bob));
	}

	@Test
	public void saveReadsIdBackAndGetLoadsRow() {
		User sue = new User("sue", null);
		// With true the generated key is read back, returned and set on sue; the null age is
		// stored and read back as null, and the count of 4 includes the three fixture rows.
		Long id = users.save(sue, true);
		assertNotNull(id);
		assertEquals(id, sue.getId());
		assertEquals("sue", users.get(id).getName());
		assertNull(users.get(id).getAge());
		assertEquals(4, users.count());
	}

	@Test
	public void updatesFullSelectiveAndMerge() {
		// This constructor leaves age null; update(change, true) skips null properties so tom
		// keeps 30, while the plain update writes every column and clears the age.
		User change = new User(tom.getId(), "thomas");
		users.update(change, true);
		assertEquals("thomas", users.get(tom.getId()).getName());
		assertEquals(Integer.valueOf(30), users.get(tom.getId()).getAge());

		users.update(change);
		assertNull(users.get(tom.getId()).getAge());

		ann.setAge(26);
		// merge returns an entity holding the new age; for an id with no row (-1) the very same
		// object comes back, hence assertSame.
		User merged = users.merge(ann);
		assertEquals(Integer.valueOf(26), merged.getAge());
		User ghost = new User(-1L, "ghost");
		assertSame(ghost, users.merge(ghost));
	}

	@Test
	public void saveOrUpdateInsertsNewAndUpdatesExisting() {
		User sue = new User("sue", 20);
		// A user with no id does not exist; the first saveOrUpdate inserts and sets the id, the
		// second updates that row, and the count of 4 proves no second insert.
		assertFalse(users.exists(sue));
		users.saveOrUpdate(sue);
		assertTrue(users.exists(sue));
		sue.setAge(21);
		users.saveOrUpdate(sue);
		assertEquals(Integer.valueOf(21), users.get(sue.getId()).getAge());
		assertEquals(4, users.count());
	}

	@Test
	public void deletesByEntityIdAndCollection() {
		users.delete(tom);
		users.deleteById(ann.getId());
		assertEquals(Arrays.asList("bob"), User.names(users.findAll()));
		// Deleting a user that was never saved must not throw.
		users.delete(new User("nobody", 1), true);
		users.deleteAll(Arrays.asList(bob));
		assertEquals(0, users.count());
	}

	@Test
	public void findsByPropertyExampleAndUniqueness() {
		assertEquals(Arrays.asList("tom", "anna", "bob"), User.names(users.findAll()));
		assertEquals(Arrays.asList("anna"), User.names(users.findByProperty("name", "anna")));
		// With true the value matches as a substring: "o" hits tom and bob. findByExample uses
		// only non-null properties, so with true "nn" matches anna and the null age is ignored.
		assertEquals(Arrays.asList("tom", "bob"), User.names(users.findByProperty("name", "o", true)));
		assertEquals(Arrays.asList("bob"), User.names(users.findByExample(new User("bob", 41))));
		assertEquals(Arrays.asList("anna"), User.names(users.findByExample(new User("nn", null), true)));
		assertEquals("tom", users.findUniqueByProperty("name", "tom").getName());
		assertEquals(Integer.valueOf(25), users.findUniqueByExample(new User("anna", null)).getAge());
		// Arguments are property, new value, old value: "tom" is not unique when replacing
		// "thomas" because a row has it, is unique when unchanged, and "sue" is unique because no
		// row has it.
		assertFalse(users.isPropertyUnique("name", "tom", "thomas"));
		assertTrue(users.isPropertyUnique("name", "tom", "tom"));
		assertTrue(users.isPropertyUnique("name", "sue", "tom"));
	}

	@Test
	public void findsByParameterWithColumnNamesSortAndPage() {
		// GEI keeps age >= 25 with "25" converted to an integer, so all three rows pass, as they
		// do the name-not-x filter; sorting by age desc gives bob 41, tom 30, anna 25.
		QueryParameter param = QueryParameter.create("age desc").put("GEI_age", "25").put(new PropertyFilter("name", "x", PropertyFilter.MatchType.NE));
		assertEquals(Arrays.asList("bob", "tom", "anna"), User.names(users.find(param)));

		// Page(rows 0, page 2, size 2). The filter matches tom and bob by name and anna by age 25,
		// three rows; sorted by name they are anna, bob, tom, so page 2 of ceil(3/2)=2 holds only
		// tom.
		Page page = new Page(0L, 2, 2);
		page.setSortInfos("name");
		page = users.find(page, QueryParameter.create(new PropertyFilter("LKS_name_OR_age", "o,2", true)));
		assertEquals(3L, page.getRowsCount());
		assertEquals(2, page.getPageCount());
		assertEquals(Arrays.asList("tom"), User.names(page.<User> getData()));
	}

	@Test
	public void findsNullAndNotNullValues() {
		users.save(new User("sue", null));
		// A null property value matches rows whose age is null; the three fixture users have an
		// age, so the not-null filter on age finds three.
		assertEquals(Arrays.asList("sue"), User.names(users.findByProperty("age", null)));
		assertEquals(3, users.find(QueryParameter.create("NNI_age", "1")).size());
	}

	@Test
	public void runsSqlWithParameters() {
		// Varargs bind to the ? placeholders in order, and each row is a map keyed by the
		// upper-case column name H2 reports; ages above 26 are tom 30 and bob 41, ages below 40
		// are tom and anna, and the update returns its row count of 2.
		List<?> rows = users.findBySql("select user_name from users where user_age > ? order by user_age", 26);
		assertEquals(2, rows.size());
		assertEquals("tom", ((Map<?, ?>) rows.get(0)).get("USER_NAME"));
		assertEquals("bob", ((Map<?, ?>) users.findUniqueBySql("select user_name from users where user_age = ?", 41)).get("USER_NAME"));
		assertEquals(Long.valueOf(2), users.findLong("select count(*) from users where user_age < ?", 40));
		assertEquals(Integer.valueOf(2), users.excuteSql("update users set user_age = ? where user_age < ?", 1, 40));
		assertEquals(2, users.findByProperty("age", 1).size());
	}

	@Test
	public void sqlOutsideATransactionLeavesNoConnectionOpen() {
		// H2 lists each open connection in information_schema.sessions; equal counts before and
		// after mean each raw SQL call closes its connection when no transaction is active.
		String sessions = "select count(*) from information_schema.sessions";
		int open = jdbc.queryForInt(sessions);
		users.findBySql("select user_name from users");
		users.findLong("select count(*) from users");
		users.excuteSql("update users set user_age = ?", 2);
		assertEquals(open, jdbc.queryForInt(sessions));
	}

	@Test
	public void errorsComeBackAsDaoExceptionWithTheirCause() {
		// String has no mapping, so getIdName and exists must fail with DaoException carrying an
		// IllegalArgumentException; a bad SQL statement must likewise come back wrapped with its
		// cause kept.
		EntityDaoMyBatis<String, Long> unmapped = new EntityDaoMyBatis<String, Long>(String.class, factory);
		try {
			unmapped.getIdName();
			fail();
		} catch (DaoException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
		try {
			unmapped.exists("no id");
			fail();
		} catch (DaoException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
		try {
			users.findBySql("select nothing from nowhere");
			fail();
		} catch (DaoException e) {
			assertNotNull(e.getCause());
		}
	}
}
