/*
 * Singleton function object that returns true for a node whose visible flag is set.
 */
package com.bralevio.step

data object NodeVisibilityPredicate : (Node) -> Boolean {
    override fun invoke(node: Node): Boolean = node.visible
}
