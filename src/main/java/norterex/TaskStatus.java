/*
 * Lists the three statuses a task can have: in progress, completed, failed.
 */
package norterex;

enum TaskStatus {
   IN_PROGRESS,
   COMPLETED,
   FAILED;

}
