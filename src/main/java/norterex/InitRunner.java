/*
 * Single-method task; InitTask implements it to initialise a repository.
 */
package norterex;

interface InitRunner {
	void run();
}
