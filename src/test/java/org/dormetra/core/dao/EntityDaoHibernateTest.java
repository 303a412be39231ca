/*
 * Integration tests of EntityDaoHibernate against an in-memory H2 database built from the User
 * mapping. Each test starts from the three users that fill() inserts: tom 30, anna 25 and bob 41.
 * DAO calls run inside transactions through in(), and results are read back in fresh transactions
 * so that only committed state is checked.
 */
package org.dormetra.core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.dormetra.core.dao.impl.EntityDaoHibernate;
import org.dormetra.core.query.MatchMode;
import org.dormetra.core.query.Page;
import org.dormetra.core.query.PropertyFilter;
import org.dormetra.core.query.QueryParameter;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class EntityDaoHibernateTest {

	/**
	 * Concrete subclass that fixes the entity type to User and the id type to Long.
	 */
	public static class UserDao extends EntityDaoHibernate<User, Long> {
	}

	private static SessionFactory sessionFactory;
	private static TransactionTemplate tx;
	private UserDao dao;
	private User tom, ann, bob;

	@BeforeClass
	public static void createSessionFactory() throws Exception {
		LocalSessionFactoryBean bean = new LocalSessionFactoryBean();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while connections close and reopen,
		// so every transaction sees the same tables.
		bean.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:hibernate;DB_CLOSE_DELAY=-1", "sa", ""));
		bean.setMappingResources(new String[] { "org/dormetra/core/dao/User.hbm.xml" });
		Properties props = new Properties();
		props.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
		// The schema is created from the mapping when the session factory is built.
		props.setProperty("hibernate.hbm2ddl.auto", "create");
		bean.setHibernateProperties(props);
		// Outside a Spring container, the factory bean must be initialized by hand before
		// getObject returns a SessionFactory.
		bean.afterPropertiesSet();
		sessionFactory = bean.getObject();
		tx = new TransactionTemplate(new HibernateTransactionManager(sessionFactory));
	}

	/**
	 * Runs the callback in its own transaction and commits on return; any entity it returns is
	 * detached afterwards.
	 */
	private <T> T in(TransactionCallback<T> callback) {
		return tx.execute(callback);
	}

	@Before
	public void fill() {
		dao = new UserDao();
		dao.setSessionFactory(sessionFactory);
		tom = new User("tom", 30);
		ann = new User("anna", 25);
		bob = new User("bob", 41);
		in(s -> {
			// Removes rows left by the previous test with native SQL on the users table before
			// inserting the three fixtures.
			dao.excuteSql("delete from users");
			dao.save(tom);
			dao.saveOrUpdateAll(Arrays.asList(ann, bob));
			return null;
		});
	}

	@Test
	public void savesGetsAndCounts() {
		in(s -> {
			User sue = new User("sue", 20);
			Long id = dao.save(sue);
			// save returns the generated id and also sets it on the entity.
			assertEquals(id, sue.getId());
			assertEquals("sue", dao.get(id).getName());
			assertEquals(4, dao.count());
			assertTrue(dao.exists(sue));
			assertFalse(dao.exists(new User("x", 1)));
			return null;
		});
	}

	@Test
	public void updatesFullSelectiveMergeAndAttach() {
		in(s -> {
			// The selective update, with flag true, changes only the name; age keeps its stored
			// 30, as the next assertion checks.
			dao.update(new User(tom.getId(), "thomas"), true);
			dao.flush();
			return null;
		});
		assertEquals(Integer.valueOf(30), in(s -> dao.get(tom.getId())).getAge());
		assertEquals("thomas", in(s -> dao.get(tom.getId())).getName());

		User detached = new User(ann.getId(), "ann");
		in(s -> {
			// A plain update writes the detached object's whole state, so its missing age becomes
			// null.
			dao.update(detached);
			return null;
		});
		assertNull(in(s -> dao.get(ann.getId())).getAge());

		bob.setAge(42);
		User merged = in(s -> dao.merge(bob));
		// merge returns a separate persistent copy, and bob itself stays detached.
		assertNotSame(bob, merged);
		assertEquals(Integer.valueOf(42), in(s -> dao.get(bob.getId())).getAge());

		User sue = new User("sue", 1);
		in(s -> {
			dao.saveOrUpdate(sue);
			return null;
		});
		in(s -> {
			// attachClean reattaches sue as unmodified, and the later change is flushed on commit,
			// giving age 2.
			dao.attachClean(sue);
			sue.setAge(2);
			return null;
		});
		assertEquals(Integer.valueOf(2), in(s -> dao.get(sue.getId())).getAge());
	}

	@Test
	public void deletesInEveryForm() {
		in(s -> {
			dao.delete(dao.get(tom.getId()));
			// Deleting an unsaved user with flag true must not fail the transaction.
			dao.delete(new User("nobody", 1), true);
			dao.deleteById(ann.getId());
			return null;
		});
		assertEquals(Arrays.asList("bob"), User.names(in(s -> dao.findAll())));
		User sue = new User("sue", 1);
		in(s -> {
			dao.save(sue);
			dao.deleteAllById(Arrays.asList(bob));
			dao.deleteAll(Collections.singletonList(dao.get(sue.getId())));
			return null;
		});
		assertEquals(0L, (long) in(s -> dao.count()));
	}

	@Test
	public void findsByPropertyExampleAndUniqueness() {
		in(s -> {
			assertEquals(Arrays.asList("anna"), User.names(dao.findByProperty("name", "anna")));
			// Flag true switches to like matching, so "%o%" finds tom and bob.
			assertEquals(2, dao.findByProperty("name", "%o%", true).size());
			assertEquals("bob", dao.findUniqueByProperty("name", "bob").getName());
			assertNull(dao.findUniqueByProperty("name", "zed"));
			// Example matching ignores case, so "BOB" finds bob, and the null age adds no
			// condition.
			assertEquals(Arrays.asList("bob"), User.names(dao.findByExample(new User("BOB", null))));
			// With like enabled, "O" matches the names that contain it: tom and bob.
			assertEquals(2, dao.findByExample(new User("O", null), true).size());
			assertEquals("tom", dao.findUniqueByExample(new User("tom", 30)).getName());
			// The value tom is held by another row and differs from the old value bob, so it is
			// not unique; sue is unused, so it is.
			assertFalse(dao.isPropertyUnique("name", "tom", "bob"));
			assertTrue(dao.isPropertyUnique("name", "sue", "bob"));
			// Counting by example with "o" gives 2 (tom and bob), and with flag true "tom" gives
			// 1.
			assertEquals(2, dao.count(new User("o", null)));
			assertEquals(1, dao.count(new User("tom", null), true));

			// Page(0L, 2, 1) comes back as page 2 with one row per page: two matches in total, one
			// row on this page.
			Page page = dao.findByExample(new Page(0L, 2, 1), new User("o", null));
			assertEquals(2L, page.getRowsCount());
			assertEquals(1, page.getData().size());
			return null;
		});
	}

	@Test
	public void findsByQueryParameterWithEveryMatchType() {
		in(s -> {
			assertEquals(1, dao.find(QueryParameter.create("name", "tom")).size());
			// START turns "to" into "to%" (tom), END turns "na" into "%na" (anna), and EXACT keeps
			// "o", which no name equals.
			assertEquals(1, dao.find(QueryParameter.create(new PropertyFilter("name", "to", PropertyFilter.MatchType.LK).enableLike(MatchMode.START))).size());
			assertEquals(1, dao.find(QueryParameter.create(new PropertyFilter("name", "na", PropertyFilter.MatchType.LK).enableLike(MatchMode.END))).size());
			assertEquals(0, dao.find(QueryParameter.create(new PropertyFilter("name", "o", PropertyFilter.MatchType.LK).enableLike(MatchMode.EXACT))).size());
			// Filter names such as LKS_name or LTI_age carry the match type and the value type
			// before the property; like on "o" finds tom and bob.
			assertEquals(2, dao.find(QueryParameter.create(new PropertyFilter("LKS_name", "o"))).size());
			assertEquals(Arrays.asList("anna"), User.names(dao.find(QueryParameter.create(new PropertyFilter("LTI_age", "30")))));
			// Ordered by id, age at most 30 gives tom then anna, in insertion order.
			assertEquals(Arrays.asList("tom", "anna"), User.names(dao.find(QueryParameter.create("id").put("LEI_age", "30"))));
			// Age at least 30, sorted descending, gives bob 41 then tom 30.
			assertEquals(Arrays.asList("bob", "tom"), User.names(dao.find(QueryParameter.create("age desc").put("GEI_age", "30"))));
			assertEquals(Arrays.asList("bob"), User.names(dao.find(QueryParameter.create(new PropertyFilter("GTI_age", "30")))));
			assertEquals(2, dao.find(QueryParameter.create(new PropertyFilter("EQS_name_OR_name", "tom,bob", true))).size());

			assertEquals(2, dao.count(QueryParameter.create(new PropertyFilter("LKS_name", "o"))));
			// Sorted by age, anna, tom and bob all qualify, and page 2 of size 2 holds only bob.
			Page page = dao.find(new Page(0L, 2, 2), QueryParameter.create("age").put("GEI_age", "20"));
			assertEquals(3L, page.getRowsCount());
			assertEquals(Arrays.asList("bob"), User.names(page.<User> getData()));
			return null;
		});
	}

	@Test
	public void findsByNotEqualNullAndNotNullFilters() {
		in(s -> {
			dao.save(new User("sue", null));
			// sue has no age, so the not-null age filter drops her, and not-equal anna leaves tom
			// and bob in id order.
			assertEquals(Arrays.asList("tom", "bob"), User.names(dao.find(QueryParameter.create("id").put("NES_name", "anna").put("NNI_age", "1"))));
			assertEquals(Arrays.asList("sue"), User.names(dao.find(new Page(0L, 1, 5), QueryParameter.create(new PropertyFilter("NLI_age", "1"))).<User> getData()));
			return null;
		});
	}

	@Test
	public void pagedFindsFollowThePageSort() {
		in(s -> {
			// The sort comes from the Page itself: descending ages put bob and tom on the first
			// page of two.
			assertEquals(Arrays.asList("bob", "tom"), User.names(dao.find(new Page(0L, 1, 2).setSortInfos("age desc")).<User> getData()));
			Page byExample = dao.findByExample(new Page(0L, 1, 2).setSortInfos("age desc"), new User("o", null));
			assertEquals(Arrays.asList("bob", "tom"), User.names(byExample.<User> getData()));
			return null;
		});
	}

	@Test
	public void pagesAndQueriesByHqlAndSql() {
		in(s -> {
			Page all = dao.find(new Page(0L, 1, 2));
			assertEquals(3L, all.getRowsCount());
			assertEquals(2, all.getData().size());
			// HQL page 1 of size 1: tom (30) and bob (41) are over 26, and ordering by age puts
			// tom first.
			Page hql = dao.findByHql(new Page(0L, 1, 1), "from User where age > ? order by age", 26);
			assertEquals(2L, hql.getRowsCount());
			assertEquals("tom", ((User) hql.getData().get(0)).getName());

			assertEquals(3, dao.findBySql("select * from users").size());
			// Native SQL uses the column names user_name and user_age, and a single scalar column
			// comes back as a plain value.
			assertEquals("bob", dao.findUniqueBySql("select user_name from users where user_age = ?", 41));
			Page sql = dao.findBySql(new Page(0L, 2, 2), "select user_name from users order by user_age");
			assertEquals(3L, sql.getRowsCount());
			assertEquals(Arrays.asList("bob"), sql.getData());
			// anna and tom are under 40, and the first page of size 1 holds anna.
			Page sqlWithValue = dao.findBySql(new Page(0L, 1, 1), "select user_name from users where user_age < ? order by user_age", 40);
			assertEquals(2L, sqlWithValue.getRowsCount());
			assertEquals(Arrays.asList("anna"), sqlWithValue.getData());

			assertEquals(Integer.valueOf(41), dao.findInt("select max(age) from User"));
			assertEquals(Long.valueOf(2), dao.findLong("select count(*) from User where age < ?", 40));
			// The update changes the two rows under 40 and returns that count.
			assertEquals(Integer.valueOf(2), dao.excuteSql("update users set user_age = ? where user_age < ?", 1, 40));

			// Loads only id and name for users aged 41, leaving age null on the returned object.
			List<User> partial = dao.findEntityProperty(Collections.<String, Object> singletonMap("age", 41), "id", "name");
			assertEquals("bob", partial.get(0).getName());
			assertNull(partial.get(0).getAge());
			assertNotNull(partial.get(0).getId());
			return null;
		});
	}
}
