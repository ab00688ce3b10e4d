segment 1 of the lecture
