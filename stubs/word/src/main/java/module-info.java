// Stand-in written for this project: the module's name is all that the module needs of it.
module org.graalvm.word {
}
