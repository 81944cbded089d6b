/*
 * Sorts projects by createdDay in descending order. The arguments to compareValues are swapped, so
 * day 5 sorts before day 3.
 */
package store.tastyplay.estimate

internal class ProjectsNewestFirst : Comparator<EstimateProject> {
    override fun compare(first: EstimateProject, second: EstimateProject): Int =
        compareValues(second.createdDay, first.createdDay)
}
